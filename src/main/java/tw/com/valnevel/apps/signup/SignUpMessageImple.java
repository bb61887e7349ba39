/*
 * Turns a failed SignUpResponse into a toast for each sign-up step. Every showFail method follows
 * one pattern: when the server answered, it picks text by HTTP code and mostly appends the numeric
 * "code" field of the JSON body read by getJsonResponseCode; when there is no answer, it shows the
 * step's own failure text only if the network is down and the failure reason is not Reason.NULL,
 * and otherwise asks the user to check the connection. Every toast goes through the two
 * showMessage overloads.
 */
package tw.com.valnevel.apps.signup;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.signupprogram.signup.SignUpMessage;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse.Reason;
import tw.com.valnevel.util.ToolUtils;

public class SignUpMessageImple implements SignUpMessage {

   @Override
   public void showFailForMail(Activity activity, SignUpResponse response) {
      if(response.getResponse() != null){
         int code = response.getCode();
         String jsonCode = getJsonResponseCode(response);
         // 403 falls through to default, so every code except 400 gives the email-error text plus
         // the JSON code; 400 gets a fixed message with no code.
         switch(code){
         case 403:
         default://其他錯誤碼
            showMessage(activity, activity.getString(R.string.failure_email_erroe) + " : " + jsonCode);
            break;
         case 400:
            showMessage(activity, R.string.this_email_was_not_the_one_you_registered_with_this_account_please_try_again);
            break;
         }

      }else{//無網路
         // With no server answer, an empty mail verify code gets the email-error text and any
         // other non-NULL reason gets the verification-code text.
         if(!ToolUtils.isNetworkAvailable(activity) && response.getFailureReason() != Reason.NULL){
            if(response.getFailureReason() == Reason.MAIL_VERIFY_CODE_EMPTY){
               showMessage(activity, R.string.failure_email_erroe);
            }else{
               showMessage(activity, R.string.verifcation_code_error);
            }
            
         }else{
            showMessage(activity, R.string.please_check_your_internet_connection_or_retry_later);
         }
      }
   }
   
   @Override
   public void showFailForPassword(Activity activity, SignUpResponse response) {
      if(response.getResponse() != null){
         int code = response.getCode();
         String jsonCode = getJsonResponseCode(response);
         // The 400, 403 and default branches show identical text, so only the appended JSON code
         // tells the cases apart; for example HTTP 400 with body {"code":400123} shows the
         // password-failure text followed by " : 400123".
         switch(code){
         case 403:
         default://其他錯誤碼
            showMessage(activity, activity.getString(R.string.failure_password_erroe) + " : " + jsonCode);
            break;
         case 400:
            showMessage(activity, activity.getString(R.string.failure_password_erroe) + " : " + jsonCode);
            break;
         }

      }else{//無網路
         // The step-specific text needs both no network and a non-NULL reason; either one missing
         // leads to the connection message.
         if(!ToolUtils.isNetworkAvailable(activity) && response.getFailureReason() != Reason.NULL){
            showMessage(activity, R.string.failure_password_erroe);
         }else{
            showMessage(activity, R.string.please_check_your_internet_connection_or_retry_later);
         }
      }
   }
   
   @Override
   public void showFailForActivate(Activity activity, SignUpResponse response) {
      if(response.getResponse() != null){
         int code = response.getCode();
         String jsonCode = getJsonResponseCode(response);
         switch(code){
         case 403:
         default://其他錯誤碼
            showMessage(activity, activity.getString(R.string.failure) + " : " + jsonCode);
            break;
         case 400:
            showMessage(activity, activity.getString(R.string.failure) + " : " + jsonCode);
            break;
         }

      }else{//無網路
         if(!ToolUtils.isNetworkAvailable(activity) && response.getFailureReason() != Reason.NULL){
            showMessage(activity, R.string.failure);
         }else{
            showMessage(activity, R.string.please_check_your_internet_connection_or_retry_later);
         }
      }
   }
   
   @Override
   public void showFailUploadUserInfo(Activity activity, SignUpResponse response) {
      if(response.getResponse() != null){
         int code = response.getCode();
         String jsonCode = getJsonResponseCode(response);
         switch(code){
         case 403:
         default://其他錯誤碼
            showMessage(activity, activity.getString(R.string.failure_upload_user_info) + " : " + jsonCode);
            break;
         case 400:
            showMessage(activity, activity.getString(R.string.failure_upload_user_info) + " : " + jsonCode);
            break;
         }

      }else{//無網路
         if(!ToolUtils.isNetworkAvailable(activity) && response.getFailureReason() != Reason.NULL){
            showMessage(activity, R.string.failure_upload_user_info);
         }else{
            showMessage(activity, R.string.please_check_your_internet_connection_or_retry_later);
         }
      }
   }

   @Override
   public void showFailForMailAndPassword(Activity activity, SignUpResponse response) {
      if(response.getResponse() != null){
         int code = response.getCode();
         String jsonCode = getJsonResponseCode(response);
         switch(code){
         case 403:
         default://其他錯誤碼
            showMessage(activity, activity.getString(R.string.failure_password_or_email_erroe) + " : " + jsonCode);
            break;
         case 400:
            showMessage(activity, activity.getString(R.string.failure_password_or_email_erroe) + " : " + jsonCode);
            break;
         }

      }else{//無網路
         if(!ToolUtils.isNetworkAvailable(activity) && response.getFailureReason() != Reason.NULL){
            showMessage(activity, R.string.failure_password_or_email_erroe);
         }else{
            showMessage(activity, R.string.please_check_your_internet_connection_or_retry_later);
         }
      }
   }

   @Override
   public void showFailForVerifcationSmsCode(Activity activity, SignUpResponse response) {
      if(response.getResponse() != null){
         int code = response.getCode();
         String jsonCode = getJsonResponseCode(response);
         // Only 400 and 500 look at the JSON code; every other HTTP code, 403 included, shows the
         // verification-code text plus the code.
         switch(code){
         default://其他錯誤碼
            showMessage(activity, activity.getString(R.string.verifcation_code_error) + " : " + jsonCode);
            break;
         case 403:
            showMessage(activity, activity.getString(R.string.verifcation_code_error) + " : " + jsonCode);
            break;
         case 400://手機號碼格式不對
            // jsonCode is never null (at worst ""), so equals here cannot throw; "400400" alone
            // gets the phone-format text without a code.
            if(jsonCode.equals("400400")){
               showMessage(activity, activity.getString(R.string.invalid_phone_number_format));
            }else{
               showMessage(activity, activity.getString(R.string.verifcation_code_error) + " : " + jsonCode);
            }
            break;
         case 500:
            // Any 500 whose JSON code is not "500401" falls back to the verification-code text
            // plus the code.
            if(jsonCode.equals("500401")){ //簡訊發送錯誤
               showMessage(activity, activity.getString(R.string.failed_to_send_sms));
            }else{
               showMessage(activity, activity.getString(R.string.verifcation_code_error) + " : " + jsonCode);
            }
            break;
         }

      }else{//無網路
         if(!ToolUtils.isNetworkAvailable(activity) && response.getFailureReason() != Reason.NULL){
            showMessage(activity, R.string.verifcation_code_error);
         }else{
            showMessage(activity, R.string.please_check_your_internet_connection_or_retry_later);
         }
      }
   }
   
   @Override
   public String getJsonResponseCode(SignUpResponse response) {
      String jsonCode = "";
      if(response.getResponse() != null){
         JSONObject json = response.getBody2JSONObject();
         if(json != null){
            try {
               // getInt converts the number to its decimal string, e.g. 500401 becomes "500401"
               // for the string compares above.
               jsonCode = String.valueOf(json.getInt("code"));
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }
      
      return jsonCode;
   }

   @Override
   public void showFailForSign(Activity activity, SignUpResponse response) {
      if(response.getResponse() != null){
         int code = response.getCode();
         String jsonCode = getJsonResponseCode(response);
         switch(code){
         case 403:
         default://其他錯誤碼
            showMessage(activity, activity.getString(R.string.failure_activate) + " : " + jsonCode);
            break;
         case 400:
            showMessage(activity, activity.getString(R.string.failure_activate) + " : " + jsonCode);
            break;
         }

      }else{//無網路
         if(!ToolUtils.isNetworkAvailable(activity) && response.getFailureReason() != Reason.NULL){
            showMessage(activity, R.string.failure_activate);
         }else{
            showMessage(activity, R.string.please_check_your_internet_connection_or_retry_later);
         }
      }
   }

   /**
    * Resolves the string resource and hands it to the same toast helper as the String overload.
    */
   public void showMessage(Activity activity, int strId) {
      ToolUtils.makeTextToast(activity, activity.getString(strId));
   }
   
   public void showMessage(Activity activity, String msg) {
      ToolUtils.makeTextToast(activity, msg);
   }

}
