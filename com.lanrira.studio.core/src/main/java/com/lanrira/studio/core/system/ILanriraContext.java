package com.lanrira.studio.core.system;

import java.io.IOException;
import java.util.List;

import org.osgi.framework.BundleContext;

public interface ILanriraContext {

    /**
     * Load failures are reported as the checked ContextLoadingException, so callers must handle
     * them; the bundle context is what the context is loaded from.
     */
    public void load(BundleContext bundleContext) throws ContextLoadingException;

    public void unload();
    
    /**
     * Retrieves a bean from this context
     * @param beanId the id with which the bean in searched
     * @return the bean or null if it wasn't found
     */
    public Object getBean(String beanId);

    /**
     * Retrieves the information of all installed users 
     * @return the user information Bean. If no users are installed 
     * an empty list is returned
     */
    public List<IUserInfo> getUserInfo();

    /**
     * @param twiceEncodedUserInfo
     */
    public List<IUserInfo> enterEncodedUserInfo(String twiceEncodedUserInfo) throws UserInfoDecodingException,
            IOException;
    
    public void stop();

}
