/*
 * Authenticates shell users by public key. init reads the file named by the auth.key.path
 * property, converts each line into an RSA public key and stores the keys in a set. authenticate
 * accepts a key only if an equal key is in that set. init must run before authenticate, since the
 * set starts empty, and calling init again clears and rebuilds the set. A path that is unset,
 * missing or not a regular file leaves the set empty, so every key is denied.
 */
package com.norvanix.cli.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.crsh.auth.AuthenticationPlugin;
import org.crsh.plugin.CRaSHPlugin;
import org.crsh.plugin.PropertyDescriptor;

public class RSAKeyAuthenticationPlugin extends CRaSHPlugin<RSAKeyAuthenticationPlugin> implements AuthenticationPlugin<PublicKey>
{
  /**
   * The default is null, in which case init loads no keys.
   */
  public static final PropertyDescriptor<String> AUTHORIZED_KEY_PATH = PropertyDescriptor.create("auth.key.path", (String) null, "The path to the authorized key file");
  private static final String[] TYPES = new String[] { "ssh-dss", "ssh-rsa" };

  /**
   * Only init fills this set, and lookups use PublicKey equality, so an offered key passes only if
   * it equals one loaded from the file.
   */
  private Set<PublicKey> authorizedKeys = new HashSet<>();

  protected Iterable<PropertyDescriptor<?>> createConfigurationCapabilities()
  {
    return Arrays.asList(new PropertyDescriptor[] { AUTHORIZED_KEY_PATH });
  }

  public Class<PublicKey> getCredentialType() {
    return PublicKey.class;
  }

  public String getName() {
    return "rsa-key";
  }

  public RSAKeyAuthenticationPlugin getImplementation() {
    return this;
  }

  public void init()
  {
    // Clearing first means a repeated init drops keys that have been removed from the file instead
    // of accumulating them.
    authorizedKeys.clear();
    String authorizedKeyPath = getContext().getProperty(AUTHORIZED_KEY_PATH);
    if (authorizedKeyPath != null) {
      File f = new File(authorizedKeyPath);
      if ((f.exists()) && (f.isFile())) {
        log.log(Level.FINE, "Found authorized key path " + authorizedKeyPath);

        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(
            authorizedKeyPath)));

          String s;
          // Every line is parsed as one encoded key; a line that fails is logged and skipped.
          while ((s = reader.readLine()) != null)
          {
            try {
              SSHEncodedToRSAConverter converter = new SSHEncodedToRSAConverter(
                s.getBytes());
              RSAPublicKeySpec keySpec = converter.convertToRSAPublicKey();

              // Needs a provider registered under the name "BC"; without it this throws for
              // every key.
              KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
              PublicKey publicKey = factory.generatePublic(keySpec);
              authorizedKeys.add(publicKey);
            }
            catch (Exception e) {
              log.log(Level.INFO, "Skipping unreadable public key line in " + authorizedKeyPath, e);
            }
          }
        }
        catch (Throwable e) {
          // This catches failures to open or read the file; keys added before the failure stay in
          // the set.
          log.log(Level.INFO, "Can not read public key from " + authorizedKeyPath, e);
        }
        finally
        {
          // reader stays null when opening the file failed, so only a reader that was opened gets
          // closed.
          if (reader != null) {
            try {
              reader.close();
            }
            catch (IOException ignored)
            {
            }
          }
        }
      }
      else log.log(Level.FINE, "Ignoring invalid authorized key path " + authorizedKeyPath);  
    }
  }

  /**
   * username is only logged, and the decision rests on the key alone.
   */
  public boolean authenticate(String username, PublicKey publicKey) throws Exception {
    if (authorizedKeys.contains(publicKey)) {
      log.log(Level.FINE, "Authenticated " + username + " with public key " + publicKey);
      return true;
    }
    log.log(Level.FINE, "Denied " + username + " with public key " + publicKey);
    return false;
  }
}
