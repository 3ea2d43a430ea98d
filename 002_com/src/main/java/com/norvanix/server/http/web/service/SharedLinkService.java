package com.norvanix.server.http.web.service;

import com.norvanix.server.commons.util.Utils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Provide service of create uniq hash for link
 */
public class SharedLinkService {

    /**
     * The logger
     */
    private static final Logger log = LoggerFactory.getLogger("SharedLinkService");

    private static final String LN_STR = "ln-";

    /**
     * Link hash to link map
     */
    private Cache<String, String> linkMap = CacheBuilder.newBuilder().concurrencyLevel(4).build();

    /**
     * SharedLinkService instance
     */
    private static SharedLinkService service;

    /**
     * Lazily creates the single shared instance. The method is synchronized so two concurrent
     * first calls cannot each build one.
     */
    public static synchronized SharedLinkService getInstance(){
        if(service == null){
            service = new SharedLinkService();
        }
        return service;
    }

    /**
     * Create link for the given path
     * @param  hashDirPath path to be shared
     * @return hash for the link, or null if the path is null or hashing failed
     */
    public String createLink(String hashDirPath){
        // Starts as a random UUID so the error log below still has a value to print if md5 fails.
        String hash = Utils.UUID();
        log.info("Create link for " + hashDirPath);
        try{
            if(hashDirPath == null){
                return null;
            }

            // The hash is md5 of the random UUID, not of the path, so sharing the same path twice
            // gives two different hashes. The "ln-" prefix is what getLink requires.
            hash = LN_STR + Utils.md5(hash);
            linkMap.put(hash, hashDirPath);
            return hash;

        } catch (Throwable e){
            log.error("Can't calculate and set md5 " + hash, e);
            return null;
        }
    }

    /**
     * Get link by hash
     * @param hash link hash, must start with "ln-"
     * @return link, or null if the hash is unknown
     */
    public String getLink(String hash){
        // Also rejects a hash that contains the prefix anywhere but the start. A null hash throws
        // NullPointerException here.
        if(hash.indexOf(LN_STR) != 0){
            throw new IllegalArgumentException("Hash will start with '" + LN_STR + "'");
        }
        return this.linkMap.getIfPresent(hash);
    }

    /**
     * Verify hash
     * @param hash link hash
     * @return true if a link is stored for the hash
     */
    public boolean verifyHash(String hash){
        // Unlike getLink, this does no prefix check, so any unknown string simply yields false.
        return  this.linkMap.getIfPresent(hash) != null;
    }
}
