package com.lanrira.studio.tools.webservices;

/**
 *  RegistrationServicesCallbackHandler Callback class, Users can extend this class and implement
 *  the receiveResult and receiveError methods.
 */
public abstract class RegistrationServicesCallbackHandler{



    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public RegistrationServicesCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public RegistrationServicesCallbackHandler(){
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        return clientData;
     }

        
       /**
        * auto generated Axis2 call back method for getUserInfoForLicenseRequest method
        * override this method for handling normal response from getUserInfoForLicenseRequest operation
        */
       public void receiveResultgetUserInfoForLicenseRequest(
                RegistrationServicesStub.GetUserInfoForLicenseRequestResponse result
                    ) {
       }

       /**
        * auto generated Axis2 Error handler
        * override this method for handling error response from getUserInfoForLicenseRequest operation
        */
        public void receiveErrorgetUserInfoForLicenseRequest(java.lang.Exception e) {
        }
                
       /**
        * auto generated Axis2 call back method for getUserInfoForLicenseRequest2 method
        * override this method for handling normal response from getUserInfoForLicenseRequest2 operation
        */
       public void receiveResultgetUserInfoForLicenseRequest2(
                RegistrationServicesStub.GetUserInfoForLicenseRequest2Response result
                    ) {
       }

       /**
        * auto generated Axis2 Error handler
        * override this method for handling error response from getUserInfoForLicenseRequest2 operation
        */
        public void receiveErrorgetUserInfoForLicenseRequest2(java.lang.Exception e) {
        }
                


}
