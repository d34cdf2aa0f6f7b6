/*
 * A checked error for registration service calls that can also carry the stub's fault message
 * object, which is set and read apart from the constructors.
 */
package com.lanrira.studio.tools.webservices;

public class ServiceException extends Exception{
    
    private static final long serialVersionUID = -5073256960609757853L;
    
    /**
     * Stays null unless setFaultMessage is called.
     */
    private RegistrationServicesStub.ServiceExceptionE faultMessage;

    
    public ServiceException() {
        super("ServiceException");
    }

    public ServiceException(String s) {
       super(s);
    }

    public ServiceException(String s, Throwable ex) {
      super(s, ex);
    }

    public void setFaultMessage(RegistrationServicesStub.ServiceExceptionE msg){
       faultMessage = msg;
    }
    
    public RegistrationServicesStub.ServiceExceptionE getFaultMessage(){
       return faultMessage;
    }
}
