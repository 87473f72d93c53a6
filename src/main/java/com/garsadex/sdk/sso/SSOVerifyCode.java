/*
 * Runs a modal verification-code prompt over a host activity and reports the outcome through a
 * listener. The positive button accepts only a four-character code and re-shows the prompt
 * otherwise; a valid code starts a background task that sends a VerifyRequest and records any
 * error. While the task runs, a progress dialog is shown. On success the listener gets true; on a
 * failure the error is toasted and the prompt is shown again. The negative button is the only path
 * that reports false, so the loop ends only on success or cancel.
 */
package com.garsadex.sdk.sso;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.garsadex.sdk.utils.SFLogN;

import java.lang.ref.WeakReference;

/**
 * 登录验证管理
 *
 */
public class SSOVerifyCode {

    private static final String TAG = "SSOVerifyCode";

    private final Context mContext ;

    /**
     * Held weakly, so getHostActivity can return null once the activity has been collected.
     */
    private final WeakReference<Activity> mHostActivity;

    private VerifyDialog mDialog ;


    public interface OnVerifyResultListener {
        public void onVerifyResult(boolean success);
    }


    private final OnVerifyResultListener mOnVerifyResultListener ;


    public SSOVerifyCode(Activity host,
                         OnVerifyResultListener onVerifyResultListener){

        mHostActivity = new WeakReference<>(host) ;
        // Dialogs, toasts and progress dialogs all use this dialog-themed wrapper rather than the
        // raw activity.
        mContext = new ContextThemeWrapper(host, android.R.style.Theme_Holo_Light_Dialog) ;
        mOnVerifyResultListener = onVerifyResultListener ;
    }



    private void onVerifyResult(boolean success) {

        if(mOnVerifyResultListener != null){
            mOnVerifyResultListener.onVerifyResult(success);
        }
    }

    /** 开始执行验证,显示验证码对话框 */
    public void execute() {

        // Each call builds a fresh dialog and overwrites mDialog, and the click handlers read
        // mDialog when clicked, so they always act on the latest one.
        mDialog = new VerifyDialog.Builder(mContext)
                .setTitle(SsoStrings.TITLE)
                .setPositiveButton(SsoStrings.POSITIVE_BUTTON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String verifyCode = mDialog.getInputText();
                        mDialog.dismiss();
                        // Only the length is checked. A three-character entry such as "123" shows
                        // the toast and calls execute again, which builds a new dialog.
                        if (verifyCode.length() != 4) {
                            Toast.makeText(mContext, SsoStrings.INVALID_LENGTH_MESSAGE,
                                    Toast.LENGTH_SHORT).show();
                            execute();
                            return;
                        }

                        // The task receives only a weak reference, so a pending request does not
                        // keep this verifier alive.
                        new VerifyTask(SSOVerifyCode.this, verifyCode).execute();
                    }
                })
                .setNegativeButton(SsoStrings.NEGATIVE_BUTTON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        onVerifyResult(false);
                    }
                })
                .setCancelable(false)
                .build();

        mDialog.show();
    }


    /** 结束验证逻辑，关闭验证对话框 */
    public void finish() {

        // Only closes the dialog; the listener is not called.
        if(mDialog != null){
            mDialog.dismiss();
        }

    }


    /** 获取宿主Activity */
    public Activity getHostActivity() {
        return mHostActivity.get();
    }


    /** 验证对话框是否处于展示中*/
    public boolean isShowing () {
        return mDialog != null && mDialog.isShowing() ;
    }


    /** 执行验证 */
    private static class VerifyTask extends AsyncTask<Void,Void, Void> {

        private WeakReference<SSOVerifyCode> hostRef ;

        private String verifyCode ;

        /** 错误信息 */
        private String errorMessage ;


        public VerifyTask(SSOVerifyCode host, String verifyCode){

            hostRef = new WeakReference<>(host) ;

            this.verifyCode = verifyCode ;
        }



        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Failures while building or querying the request are caught below and turned into
                // the connect-failed message.
                VerifyRequest request = new VerifyRequest("" , verifyCode);

                if (!request.isSuccess()) {
                    errorMessage = request.getErrorMessage() ;
                }

            } catch (Exception e) {

                SFLogN.error(TAG, "connect server fail", e) ;
                errorMessage = SsoStrings.CONNECT_FAILED_MESSAGE ;
            }

            return null ;
        }


        private ProgressDialog mProgressDialog ;
        private NoTitleProgressDialog mNoTitleProgressDialog ;

        @Override
        protected void onPreExecute() {

            SSOVerifyCode host = hostRef.get() ;
            if(host == null) {
                return ;
            }

            // If showing the standard progress dialog throws, a NoTitleProgressDialog with the
            // same message and non-cancelable setting is shown instead.
            try {
                if(mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(host.mContext);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setTitle("");
                    mProgressDialog.setMessage(SsoStrings.PROGRESS_MESSAGE);
                    mProgressDialog.setCancelable(false);
                }

                mProgressDialog.show();
            } catch (Exception e) {
                SFLogN.error2(TAG, "show ProgressDialog error. will show NoTitleProgressDialog." ,"") ;
                mProgressDialog = null;

                if(mNoTitleProgressDialog == null) {
                    mNoTitleProgressDialog = new NoTitleProgressDialog(host.mContext) ;
                    mNoTitleProgressDialog.setCancelable(false);
                    mNoTitleProgressDialog.setMessage(SsoStrings.PROGRESS_MESSAGE);
                }

                mNoTitleProgressDialog.show();
            }
        }


        @Override
        protected void onPostExecute(Void result) {
            // Both dialogs are dismissed before the host check, so the progress UI closes even
            // when the verifier has been collected.
            if(mProgressDialog!=null) {
                mProgressDialog.dismiss();
            }

            if(mNoTitleProgressDialog!=null) {
                mNoTitleProgressDialog.dismiss();
            }

            SSOVerifyCode host = hostRef.get() ;
            if(host==null) {
                return ;
            }

            if (TextUtils.isEmpty(errorMessage)) {

                host.onVerifyResult(true);
                return;
            }

            Toast.makeText(host.mContext, errorMessage,
                    Toast.LENGTH_LONG).show();

            // Re-shows the prompt after a failure, continuing the loop until a successful code or
            // a cancel.
            host.execute();
        }


    }

}
