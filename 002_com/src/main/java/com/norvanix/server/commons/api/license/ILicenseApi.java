package com.norvanix.server.commons.api.license;

import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.commons.rmi.data.ILicenseDetails;

/**
 * License operations inherited by INodeApi. Activation and deactivation report failure by
 * exception, not by return value.
 */
public interface ILicenseApi {

    /** Activates the WCS server with license key
     * 
     * @param licenseKey license key to activate WCS
     * @throws ActivationException activation failed
     */
    public void activate(String licenseKey) throws ActivationException;

    
    /** Deactivates the WCS server
     * 
     * @throws DeactivationException deactivation failed
     */
    public void deactivate() throws DeactivationException;

    
    /** Get license details
     * 
     * @return license details
     */
    public ILicenseDetails licenseDetails();
    
    /** Check is WCS activated and license valid
     * 
     * @return  true if WCS activated and license valid
     * @throws LicenseCheckException exception during a check
     */
    public boolean checkLicense() throws LicenseCheckException;
    
    /** Check is WCS activated 
     * 
     * @return true is WCS activated
     */
    public boolean isLicenseActivated();
    
}
