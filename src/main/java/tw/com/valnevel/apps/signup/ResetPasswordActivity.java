/*
 * Lets the user type and confirm a new password, checks it on the device, then on a worker thread
 * saves it through the shared SignUp from SignUpLoginManager, activates the account, syncs through
 * the service and opens EWhereActivity. The service reference arrives only through the
 * UICallback's onReady, which is registered with EWhereService in onResume and cleared in onPause;
 * apply and backClick return at once while it is still null. Three in-layout dialogs wrapped in
 * ViewWrapper start hidden and are shown by apply or the Back key. Confirming the go-back dialog
 * returns to phone-number login or to mail verification, chosen by state-machine data.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.LoginPhoneNumberActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class ResetPasswordActivity extends TrackedActivity{

   private static EZLog sLog = EZLog.newInstance(true);

   private ProgressDialog mProgress;
   /**
    * Null until onReady runs; apply and backClick both test it before doing anything.
    */
   private EWhereService mService = null;
   private UICallback mUICallback = null;
   private ViewWrapper mDialogGoBack;          //未儲存資料對話筐
   /**
    * Shown by apply when both entries pass the format check but differ.
    */
   private ViewWrapper mDialogPasswordNotMatch;
   /**
    * Shown by apply when the matching password is shorter than 6 or longer than 20 characters.
    */
   private ViewWrapper mDialogPasswordLength;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.login_reset_password);
      mProgress = ProgressDialog.createProgressDialog(this, 10, null);
      // Not cancelable, so the spinner stays up until the worker thread dismisses it on failure or
      // the activity is destroyed.
      mProgress.setCancelable(false);
      initDialog();
      
      //最後才做. 不可提早
      mUICallback = createUICallback();
   }

   private UICallback createUICallback() {
      UICallback callback = new UICallback() {
         @Override
         public void onReady(EWhereService ezservice) {
            // The service is stored before the views are wired, so a Save click after initView
            // finds mService set.
            mService = ezservice;
            
            initView();
            
         }
      };
      callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
      callback.setParent(this);
      return callback;
   }

   private void initView() {
      View.OnKeyListener listener = new View.OnKeyListener(){
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Enter is handled: it hides the keyboard and consumes the key;
            // key-up and every other key return false so the field handles them as usual.
            if(event.getAction() == KeyEvent.ACTION_DOWN){
               switch(keyCode)
               {
               case KeyEvent.KEYCODE_ENTER:
                  ToolUtils.hideKeyboardNotAlways((ResetPasswordActivity) ResetPasswordActivity.this, v);
                  return true;
               default:
                  break;
               }
            }
            return false;
         }
      };
      
      EditText editTextPassword = (EditText) findViewById(R.id.editText_Password);
      ViewUtils.setClickClearTextEvent(editTextPassword, findViewById(R.id.imageButton_clearButton));
      // Both fields share one listener, so Enter behaves the same in each.
      editTextPassword.setOnKeyListener(listener);

      EditText editTextConfirmPassword = (EditText) findViewById(R.id.editText_confirmPassword);
      ViewUtils.setClickClearTextEvent(editTextConfirmPassword, findViewById(R.id.imageButton_clearButton2));
      editTextConfirmPassword.setOnKeyListener(listener);
      
      Button saveButton = (Button) findViewById(R.id.button_BottomApplyButton);

      saveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            apply();
         }
      });
   }
   
   private void initDialog() {

      // 未儲存對話筐
      mDialogGoBack = new ViewWrapper(this, R.id.relativeLayout_GoBackDialog);
      mDialogGoBack.gone();
      mDialogGoBack.setDispatchTocuhEvent(false);
      mDialogGoBack.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mDialogGoBack.gone();
         }
      });

      // OK on the go-back dialog leaves this screen through backClick; No only hides the dialog.
      mDialogGoBack.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            backClick();
         }
      });
      
      // 密碼不相符對話筐
      mDialogPasswordNotMatch = new ViewWrapper(this, R.id.relativeLayout_PasswordNotMatchDialog);
      mDialogPasswordNotMatch.gone();
      mDialogPasswordNotMatch.setDispatchTocuhEvent(false);
      mDialogPasswordNotMatch.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mDialogPasswordNotMatch.gone();
         }
      });
      
      // 密碼長度對話筐
      mDialogPasswordLength = new ViewWrapper(this, R.id.relativeLayout_PasswordLengthDialog);
      mDialogPasswordLength.gone();
      mDialogPasswordLength.setDispatchTocuhEvent(false);
      mDialogPasswordLength.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mDialogPasswordLength.gone();
         }
      });
      
   }

   @Override
   public void onResume() {
      super.onResume();
      // Registering here and clearing in onPause limits the callback to the time this activity is
      // in the foreground.
      EWhereService.setCallback(mUICallback);
   }

   @Override
   protected void onPause() {
      super.onPause();

      EWhereService.setCallback(null);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Dismissed here so the progress dialog does not outlive the activity's window.
      mProgress.dismiss();

   }

   /**
    * Checks run in a fixed order and the first failure wins: empty password, empty confirmation,
    * format of each, equality, then length. For example, "abc123" and "abc124" that both pass the
    * format check open the mismatch dialog; a matching 5-character password that passes the format
    * check opens the length dialog.
    */
   private void apply() {
      if (mService == null) {
         sLog.w("ezservice == null");
         return;
      }
      final String password = getPassword();
      String passwordConfirm = getPasswordConfirm();

      // The final local copy lets the anonymous thread use the service captured at click time.
      final EWhereService service = mService;

      if (TextUtils.isEmpty(password)) {
         ToolUtils.makeTextToast(this, getString(R.string.enter_new_passwd));
      } else if (TextUtils.isEmpty(passwordConfirm)) {
         ToolUtils.makeTextToast(this, getString(R.string.confirm_new_passwd));
      } else if (!ToolUtils.isValidPassword(password)) {
         ToolUtils.makeTextToast(this, R.string.password_does_not_match_format);
      } else if (!ToolUtils.isValidPassword(passwordConfirm)) {
         ToolUtils.makeTextToast(this, R.string.password_does_not_match_format);
      } else if (!passwordConfirm.equals(password)) {
         mDialogPasswordNotMatch.visible();
      } else if (password.length() < 6 || password.length() > 20) {
         mDialogPasswordLength.visible();
      } else {
         mProgress.show();
         // The network steps run off the UI thread; the progress dialog shown just above is
         // dismissed only on the failure paths, while success finishes the activity.
         new Thread() {
            @Override
            public void run() {
               SignUp signup = SignUpLoginManager.getInstance().getSignUp();
               
               // First step: store the new password; if it fails, activation is never attempted.
               SignUpResponse response = signup.setNewPassword(password);
               if(!response.isOK()) {
                  mProgress.dismissProgress();
                  signup.message().showFailForPassword(ResetPasswordActivity.this, response);
               } else {
                  // Second step: activate; a null activated user counts as failure and shows the
                  // activation message.
                  response = signup.activate();
                  JSONObject user = response.getActivateUser();
                  if(user != null) {//activate user
                     try {
                        // The success order is create the local account from the returned JSON,
                        // sync, release the shared SignUp, finish the state machine, then open the
                        // main screen and close this one.
                        signup.newAccount(user);

                        service.syncAll();

                        SignUpLoginManager.getInstance().releaseSignUp();

                        service.getStateMachine().finish();

                        Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
                        startActivity(intent);
                        finish();
                     } catch (JSONException e) {
                        e.printStackTrace();
                        mProgress.dismissProgress();
                        signup.message().showFailForActivate(ResetPasswordActivity.this, response);
                     }
                  } else {
                     mProgress.dismissProgress();
                     signup.message().showFailForActivate(ResetPasswordActivity.this, response);
                  }
               }
               
            }
         }.start();
      }
   }

   /**
    * Both getters read the current field text on each call, so apply always sees what is on
    * screen.
    */
   private String getPassword() {
      EditText editText_Password = (EditText) findViewById(R.id.editText_Password);
      String string_Password = editText_Password.getText().toString();

      return string_Password;
   }

   private String getPasswordConfirm() {
      EditText editText_confirmPassword = (EditText) findViewById(R.id.editText_confirmPassword);
      String string_confirmPassword = editText_confirmPassword.getText().toString();
      return string_confirmPassword;
   }

   private void backClick() {
      // Until onReady has set the service, the go-back dialog does nothing.
      if (mService == null)
         return;
      SignUp signUp = SignUpLoginManager.getInstance().getSignUp();
      boolean isBoundEmail = signUp.isBoundEmail();
      // In the forget-password flow with no bound email the state machine is cancelled and the
      // user goes to phone-number login; in every other case it steps back and mail verification
      // opens again.
      if(mService.getStateMachine().getState().getData().isForgetPassword() && !isBoundEmail){
         mService.getStateMachine().cancel();
         
         Intent intent = new Intent(getApplicationContext(), LoginPhoneNumberActivity.class);
         startActivity(intent);
         
      }else{
         mService.getStateMachine().back();
  
         Intent intent = new Intent(this, LoginVerifyMailActivity.class);
         startActivity(intent);
      }
      finish();
      // Zero animation ids turn off the transition for this exit.
      overridePendingTransition(0, 0);
   }
   
   /**
    * Back opens the go-back dialog instead of closing; every key reaching this method returns
    * true, so none is passed on.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // BACK
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         mDialogGoBack.visible();
         return true;
      }
      return true;
   }
}
