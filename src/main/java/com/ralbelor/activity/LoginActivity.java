/*
 * Drives the sign-in screen, where credentials come from the text fields, intent extras, the
 * registration screen's result, a biometric prompt that decrypts a stored password, or a Google
 * account. The password paths go through logIn. logIn first checks the user locally through
 * LocalAuthentication, and only when that yields no extras does it start a NoErrorSynchronizeTask
 * against the server. The task's onPostExecute then shows a failure popup, opens registration when
 * the reply has no user, or repeats the local check with synced data and opens HomeActivity. The
 * loginTask field holds the one running login sync, which is cancelled before a new one starts and
 * when the screen is destroyed.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.auth.LocalAuthentication;
import com.ralbelor.auth.SynchronizeTask;
import com.ralbelor.db.model.User;
import com.ralbelor.helper.BiometricAuthHelper;
import com.ralbelor.helper.CheckingUpdateHelper;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.model.event.MessageEvent;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.AlertMessage;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NetworkUtil;
import com.dalverex.AsyncActionBarActivity;
import com.dalverex.DetachableProgressTask;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class LoginActivity extends AsyncActionBarActivity implements View.OnKeyListener {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell the Google
     * sign-in result (38) from the registration result (39). They must differ from each other and
     * from IntentIntegrator.REQUEST_CODE, which is checked first.
     */
    private static final int RC_SIGN_IN = 38;
    private static final int RC_REGISTER = 39;
    /**
     * The login sync currently in flight. handleSignInResult and logIn cancel the previous one
     * before replacing it, and onDestroy cancels it.
     */
    private NoErrorSynchronizeTask loginTask;
    private CheckingUpdateHelper checkingUpdateHelper;

    private BiometricPrompt.PromptInfo promptInfo;
    private BiometricPrompt biometricPrompt;
    private Executor executor;
    private LocalAuthentication authService;

    private GoogleSignInClient googleSignInClient;
    /**
     * Set from the chosen Google account in handleSignInResult and passed to the registration
     * screen by handleRegister. btnRegisterClicked clears both, so a plain registration carries
     * neither.
     */
    private String googleId = null;
    private String email = null;
    public static final String START_FROM_LOGOUT = "start_from_logout";

    EditText edtUsername;
    EditText edtPassword;
    CheckBox cbxRemember;
    TextView tvPrivacyPolicy;
    TextView tvForgot;
    TextView tvVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        // Lets Enter in the password field press the login button through onKey.
        edtPassword.setOnKeyListener(this);
        tvVersion.setText(String.format("v%s", ActivityUtil.getVersion(this)));
        edtUsername.setText(UserInfo.getUsername());
        // Puts the cursor after the prefilled name; for example, a five-character name gives
        // selection 5.
        edtUsername.setSelection(edtUsername.getText().toString().length());
        // With remember-me on, the saved password is restored too and the checkbox shows the
        // stored state.
        if (UserInfo.isRemember()) {
            edtPassword.setText(UserInfo.getRememberPassword());
            cbxRemember.setChecked(true);
        }

        authService = new LocalAuthentication();

        String txtAgreePp = getString(R.string.agree_pp);
        final SpannableStringBuilder sp = new SpannableStringBuilder(txtAgreePp);
        if (tvPrivacyPolicy != null) {
            try {
                final String privacyPolicy = getString(R.string.privacy_policy);
                // The link covers the first occurrence of the privacy-policy phrase inside the
                // agreement sentence. Its start plus its length gives the exclusive end index for
                // setSpan.
                int startPrivacyPolicy = txtAgreePp.indexOf(privacyPolicy);
                int toPrivacyPolicy = startPrivacyPolicy + privacyPolicy.length();
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        startExternalActivity(R.string.privacy_policy, getString(R.string.privacy_policy_url));
                    }
                };
                sp.setSpan(clickableSpan, startPrivacyPolicy, toPrivacyPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                final String termOfUse = getString(R.string.term_of_use);
                int startTermOfUse = txtAgreePp.indexOf(termOfUse);
                int endTermOfUse = startTermOfUse + termOfUse.length();
                clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        startExternalActivity(R.string.term_of_use, getString(R.string.term_of_use_url));
                    }
                };
                sp.setSpan(clickableSpan, startTermOfUse, endTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                tvPrivacyPolicy.setText(sp, TextView.BufferType.SPANNABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (tvForgot != null) {
            final SpannableStringBuilder txtForgot = new SpannableStringBuilder(getString(R.string.forgot_username_or_password));
            final String txtUsername = getString(R.string.username);
            String textRoger = txtForgot.toString();
            // Same scheme as the agreement text: the first occurrence of the username word links
            // to forgotUsernameClicked, and the first occurrence of the password word links to
            // forgotPasswordClicked.
            int startRoger = textRoger.indexOf(txtUsername);
            int endRoger = startRoger + txtUsername.length();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    forgotUsernameClicked();
                }
            };
            txtForgot.setSpan(clickableSpan, startRoger, endRoger, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            final String txtPass = getString(R.string.password);
            int startHiden = txtForgot.toString().indexOf(txtPass);
            int endHiden = startHiden + txtPass.length();
            ClickableSpan clickableSpanHiden = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    forgotPasswordClicked();
                }
            };
            txtForgot.setSpan(clickableSpanHiden, startHiden, endHiden, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what routes taps on a ClickableSpan to its onClick.
            tvForgot.setMovementMethod(LinkMovementMethod.getInstance());
            tvForgot.setText(txtForgot, TextView.BufferType.SPANNABLE);
        }

        TextView txtLanguage = findViewById(R.id.login_language_text_view);
        if (txtLanguage != null) {
            txtLanguage.setOnClickListener(v -> {
                showLanguageDialog();
            });
        }

        Button btnGoogleSignIn = findViewById(R.id.login_google_button);
        if (btnGoogleSignIn != null) {
            // Requesting the email scope lets handleSignInResult read account.getEmail() for a
            // later registration.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, gso);
            btnGoogleSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches the Google Sign In process on click.
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });
        }

        TextView tvSignIn = findViewById(R.id.tvSignIn);
        if (tvSignIn != null) {
            // A long press on the sign-in title opens CustomerIdActivity, the same screen the
            // action bar's settings icon opens.
            tvSignIn.setOnLongClickListener((v) -> {
                startActivity(new Intent(LoginActivity.this, CustomerIdActivity.class));
                return true;
            });
        }


        // A tap near the right-hand compound drawable (index 2) switches the password between
        // shown and hidden and swaps the eye icon. Every branch returns false, so the field still
        // handles the touch itself.
        edtPassword.setOnTouchListener((v, event) -> {
            // With no right-hand icon there is nothing to tap, so the touch is left alone.
            if (edtPassword.getCompoundDrawables()[2] == null) {
                return false;
            }
            // Only the finger lift toggles, so one tap flips the state once rather than on both
            // down and up.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            if (event.getX() >= (edtPassword.getRight() - edtPassword.getCompoundDrawables()[2].getBounds().width() - 40)) {
                if (edtPassword.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    edtPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye_disable, 0);
                } else {
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edtPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
                }
                // Puts the cursor back after the last character once the input type has changed.
                edtPassword.setSelection(edtPassword.getText().length());
                return false;
            }
            return false;
        });

        // Rejects any inserted chunk that contains whitespace: returning "" drops the whole
        // insertion, while null keeps it unchanged. Typing "a" passes, but pasting "ab c" inserts
        // nothing at all.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };

        edtUsername.setFilters(new InputFilter[] { filter });
        edtPassword.setFilters(new InputFilter[] { filter });

        // check biometric
        final View btnBiometricLogin = findViewById(R.id.btnBiometricLogin);
        // Hides the biometric button when the user has not enabled biometric login or the device
        // cannot use it; otherwise the prompt is prepared.
        if (btnBiometricLogin != null && (!UserInfo.isEnableBiometricAuthentication() || !BiometricAuthHelper.isAvailable(this))) {
            btnBiometricLogin.setVisibility(View.GONE);
        } else if (btnBiometricLogin != null) {

            // The main executor runs the callbacks on the UI thread, so they can show toasts and
            // call logIn directly.
            executor = ContextCompat.getMainExecutor(this);
            biometricPrompt = new BiometricPrompt(LoginActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    try {
                        // The returned cipher, initialised in triggerAuth, decrypts the stored
                        // Base64 password. logIn gets isLoginByPassword false, so the biometric
                        // setting stays enabled.
                        Cipher cipher = result.getCryptoObject().getCipher();
                        byte[] decryptString = cipher.doFinal(Base64.decode(UserInfo.getEncryptedPassword(), Base64.DEFAULT));
                        logIn(UserInfo.getUsername(), new String(decryptString, StandardCharsets.UTF_8), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // A biometric attempt that is not recognised only shows a toast; no login
                    // state changes.
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                }
            });

            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.login_with_biometric))
                    .setSubtitle(getString(R.string.biometric_login_subtitle))
                    .setNegativeButtonText(getString(R.string.cancel))
                    .build();

            // Initialises the cipher for decryption with the secret key and the saved IV, which
            // must be the IV the password was encrypted with. It then wraps the cipher in a
            // CryptoObject, so the same cipher comes back in onAuthenticationSucceeded.
            final Runnable triggerAuth = () -> {
                try {
                    SecretKey secretKey = BiometricAuthHelper.getSecretKey();
                    IvParameterSpec spec = new IvParameterSpec(Base64.decode(UserInfo.getEncryptedIV(), Base64.DEFAULT));
                    Cipher cipher = BiometricAuthHelper.getCipher();
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                    BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(cipher);
                    biometricPrompt.authenticate(promptInfo, cryptoObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            };

            // The prompt opens by itself unless the screen was started with START_FROM_LOGOUT set
            // to true.
            if(!getIntent().getBooleanExtra(START_FROM_LOGOUT, false))
                triggerAuth.run();

            // Each press reruns the same setup, initialising the cipher again before prompting.
            btnBiometricLogin.setOnClickListener((v) -> triggerAuth.run());
        }

        // auto-login with credentials passed in the intent
        Intent intent = getIntent();
        // Both extras must be present. The login is then handled as a password login, which turns
        // biometric login off.
        if(intent != null && intent.hasExtra("ralbelor.Username") && intent.hasExtra("ralbelor.Password")){
            logIn(intent.getStringExtra("ralbelor.Username"), intent.getStringExtra("ralbelor.Password"), true);
        }

        // check for app update
        checkingUpdateHelper = new CheckingUpdateHelper(this);
        // The helper is released in onDestroy.
        checkingUpdateHelper.checkVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracks the screen view each time the screen comes to the foreground.
        TrackingHelper.trackScreen("Sign In", LoginActivity.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls, such as the deep-link data
        // forwarded in checkUserAndOpenHomeScreen, see the newest one.
        setIntent(intent);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // When the resource flag hides the bar, the custom view's settings and language buttons
        // are left unwired.
        if (getResources().getBoolean(R.bool.login_hide_app_bar)) {
            getSupportActionBar().hide();
            return;
        }

        ImageView ivSetting = actionBar.getCustomView().findViewById(R.id.imgSetting);
        if (ivSetting != null) {
            ivSetting.setOnClickListener((vv) -> {
                startActivity(new Intent(LoginActivity.this, CustomerIdActivity.class));
            });
        }

        View tvLanguage = actionBar.getCustomView().findViewById(R.id.actionBar_tvLanguage);
        if (tvLanguage != null) {
            tvLanguage.setOnClickListener(v -> {
                showLanguageDialog();
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the running login and releases the update helper so neither keeps working
        // against a destroyed screen.
        if (loginTask != null)
            loginTask.cancel(true);
        if(checkingUpdateHelper != null)
            checkingUpdateHelper.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // On an Enter key-down, the username field moves focus to the password field and the
        // password field clicks the login button. Other keys, other actions and other views return
        // false, so the view handles them normally.
        switch (v.getId()) {
            case R.id.username:
                return event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER && findViewById(R.id.password).requestFocus();
            case R.id.password:
                return event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER && findViewById(R.id.login_button).performClick();
            default:
                return false;
        }
    }

    @Override
    public void onEvent(MessageEvent event) {
        // Logout messages are dropped here; every other message goes on to the base class.
        if (event.message.equalsIgnoreCase("logout")) return;
        super.onEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A scan fills the username with the scanned text. A cancelled scan gives null contents
        // and leaves the field untouched.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null) {
                String contents = result.getContents();
                if (contents != null) {
                    edtUsername.setText(contents);
                    edtUsername.setSelection(contents.length());
                }
            }
        } else if(requestCode == RC_SIGN_IN) {
            // The result is handed on whatever resultCode is. A failed or cancelled sign-in
            // surfaces as an ApiException inside handleSignInResult.
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == RC_REGISTER && resultCode == Activity.RESULT_OK && data != null) {
            // login with username and password from register screen
            logIn(data.getStringExtra("ralbelor.Username"), data.getStringExtra("ralbelor.Password"), true);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. On success, the id and email are kept for
     * a possible registration, and any running login is replaced by a sync keyed on the Google id,
     * with progress shown through startAsyncTask.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            googleId = account.getId();
            email = account.getEmail();
            if (loginTask != null)
                loginTask.cancel(true);
            loginTask = new NoErrorSynchronizeTask(this, googleId);
            loginTask.executeInParallel();

            startAsyncTask(loginTask);
        } catch (ApiException e) {
            e.printStackTrace();
            // A cancelled sign-in closes quietly; any other status code shows an error popup.
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                ContextUtil.popupMessage(this, getString(R.string.error), e.getLocalizedMessage());
            }
        }
    }

    /**
     * The username is checked first. An empty field gets an inline error and focus, and the login
     * stops; otherwise the keyboard is hidden and a password login starts.
     */
    void btnSignInClicked() {
        final Editable username = edtUsername.getText();
        if (TextUtils.isEmpty(username)) {
            edtUsername.setError(getString(R.string.username_empty_error));
            edtUsername.requestFocus();
            return;
        }

        final Editable password = edtPassword.getText();
        if (TextUtils.isEmpty(password)) {
            edtPassword.setError(getString(R.string.password_empty_error));
            edtPassword.requestFocus();
            return;
        }

        ActivityUtil.hideKeyboard(this);
        logIn(username.toString(), password.toString(), true);
    }

    void forgotPasswordClicked() {
        // Reset pages depend on the customer: url_format combines the stored customer id with the
        // page path.
        startExternalActivity(R.string.login_forgot_password, getString(R.string.url_format,
                ActivityUtil.getCustomerId(this), getString(R.string.forgot_password_url)));
    }

    void forgotUsernameClicked() {
        startExternalActivity(R.string.login_forgot_username, getString(R.string.url_format,
                ActivityUtil.getCustomerId(this), getString(R.string.forgot_username_url)));
    }

    void cbxRememberChanged(CheckBox checkBox) {
        // Only stores the flag; the password itself is saved elsewhere.
        UserInfo.setIsRemember(checkBox.isChecked());
    }

    void btnInfoClicked() {
        startExternalActivity(R.string.login_learn_more, getString(R.string.info_url));
    }

    void btnHelpClicked() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    void btnRegisterClicked() {
        // Clears Google data left from an earlier sign-in, so registration starts without it.
        googleId = null;
        email = null;
        handleRegister();
    }

    void btnContactClicked() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    void onScanUsername() {
        // Starts the barcode scanner. If no scanner app is installed, the integrator shows an
        // install prompt with these texts. A result returns through onActivityResult under
        // IntentIntegrator.REQUEST_CODE.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setButtonNoByID(R.string.cancel);
        integrator.setButtonYesByID(R.string.install_zxing_ok);
        integrator.setTitle(null);
        integrator.setMessageByID(R.string.install_zxing_prompt);
        integrator.initiateScan();
    }

    // ---------------------
    // |  Private Methods  |
    // ---------------------
    private void startExternalActivity(int titleRes, String link) {
        // External pages open inside ExternalLinkActivity, which gets the title text and the URL
        // as extras.
        Intent external = new Intent(this, ExternalLinkActivity.class);
        external.putExtra("external_link_title", getString(titleRes));
        external.putExtra("external_link", link);
        startActivity(external);
    }

    private void logIn(String username, String password, boolean isLoginByPassword) {

        // The entered username becomes the crash-report and analytics user id before the outcome
        // is known.
        FirebaseCrashlytics.getInstance().setUserId(username);

        FirebaseAnalytics.getInstance(getApplicationContext()).setUserId(username);

        // A password login turns biometric login off; the biometric path passes false, so the
        // setting is kept.
        if(isLoginByPassword) UserInfo.setEnableBiometricAuthentication(false);

        // try local login if data available
        boolean loginSuccess = checkUserAndOpenHomeScreen(username, password, null, false, isLoginByPassword);
        if(loginSuccess) return;

        // The server login needs connectivity; without it, only a toast is shown.
        if (!NetworkUtil.hasNetConnectivity(this)) {
            AlertMessage.showToast(this, R.string.no_internet_connection);
            return;
        }

        // Cancels any earlier sync so its result does not also reach onPostExecute.
        if (loginTask != null) loginTask.cancel(true);

        loginTask = new NoErrorSynchronizeTask(this, username, password);
        loginTask.executeInParallel();

        startAsyncTask(loginTask);
    }

    /**
     * Returns true after opening HomeActivity when LocalAuthentication yields extras. It returns
     * false when extras is null or the check throws, and logIn then falls back to the server.
     */
    private boolean checkUserAndOpenHomeScreen(String username, String password, String googleId, boolean isSynced, boolean isLoginByPassword) {
        Bundle extras;
        try{
            extras = authService.extrasForUser(this, username, password, googleId);
        } catch (Exception e) {
            // on error, delete the local user
            User.deleteByUsernameOrEmail(username);
            return false;
        }

        if (extras != null) {
            Intent homeScreen = new Intent(this, HomeActivity.class);
            // Deep-link data that opened this screen is passed on to the home screen.
            if (getIntent() != null && getIntent().getData() != null) {
                homeScreen.setData(getIntent().getData());
            }
            homeScreen.putExtras(extras);
            // tell the home screen whether data was already synced
            homeScreen.putExtra("isSynced", isSynced);
            // True only for a password login without a Google id. A Google sync passes googleId,
            // so the flag is false even though isLoginByPassword is true.
            homeScreen.putExtra("login_by_password", googleId == null && isLoginByPassword);
            startActivity(homeScreen);
            // Finishing removes the login screen from the back stack.
            finish();

            // Registers the sync account under the logged-in user's email and schedules the
            // questionnaire alarm.
            AccountGenerator.createSyncAccount(ClickApplication.getInstance(), UserInfo.getUserLoggedIn().email);
            QuestionnaireSyncHelper.setAlarm();

            TrackingHelper.trackEvent(FirebaseAnalytics.Event.LOGIN, new Pair<>(FirebaseAnalytics.Param.ITEM_ID, username));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retry only closes the dialog. Forgot password sends a reset request for the trimmed text of
     * the username field. The dialog is returned to the caller.
     */
    public AlertDialog popupLoginFail(String popupTitle, String popupMessage) {
        AlertDialog.Builder popup = new AlertDialog.Builder(this).setTitle(popupTitle).setMessage(popupMessage)
                .setPositiveButton(R.string.login_retry, null)
                .setNegativeButton(R.string.login_forgot_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = edtUsername.getText().toString().trim();
                        new ResetPasswordAsyncTask().executeInParallel(username);
                    }
                }).setCancelable(true);
        AlertDialog alertDialog = popup.create();
        alertDialog.show();
        return alertDialog;
    }

    private void showLanguageDialog() {
        String currentLang = UserInfo.getLanguage();
        List<String> listCode = Arrays.asList(getResources().getStringArray(R.array.language_codes));
        // An unknown stored code falls back to the first entry. For codes [en, fr] and a stored
        // "de", indexOf gives -1 and entry 0 is preselected.
        int langIdx = listCode.indexOf(currentLang);
        if (langIdx < 0) langIdx = 0;

        final int i = langIdx;
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(getResources().getStringArray(R.array.languages), langIdx, null)
                .setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();

                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    // Choosing the current language does nothing. Any other choice applies the
                    // language and recreates the activity so its resources reload.
                    if (selectedPosition == i) return;

                    ClickApplication.getInstance().changeLanguage(listCode.get(selectedPosition));
                    recreate();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void handleRegister() {
        // Only values that are set go into args. Registration answers under RC_REGISTER, and
        // onActivityResult turns that answer into a password login.
        Map<String, Object> args = new HashMap<>();
        if(googleId != null) {
            args.put("google_id", googleId);
        }

        if(email != null) {
            args.put("email", email);
        }

        BaseAppHandler.getInstance().openRegisterScreen(this, RC_REGISTER, args);
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_login;
    }


    // ----------------------------
    // | Sync Tasks and Helper    |
    // ----------------------------
    private static class NoErrorSynchronizeTask extends SynchronizeTask {
        public NoErrorSynchronizeTask(Activity activity, String username, String password) {
            super(activity, username, password);
            // The username is saved to preferences as soon as the task is built, before the server
            // answers.
            ContextUtil.setPrefsString(activity, "ralbelor.Preferences.username", "prefs_username", username);
        }

        /**
         * The Google variant carries only the account id and no password.
         */
        public NoErrorSynchronizeTask(Activity activity, String googleId) {
            super(activity, googleId);
        }

        @Override
        protected void onPostExecute(JSONRequest.Response result) {
            cancelDialog();
            // A server error without an exception shows the error text as the title with a generic
            // failure message. An exception shows its message. Either popup appears only while the
            // task is attached to the activity.
            if (result.exc == null && result.error != null && isAttached()) {
                ((LoginActivity) owner).popupLoginFail(result.error, owner.getString(R.string.login_fail_message));
            } else if (result.exc != null) {
                if (isAttached())
                    ((LoginActivity) owner).popupLoginFail(owner.getString(R.string.error), result.exc.getLocalizedMessage());
            }
            else if (isAttached()){
                // On success, the customer id and base URL the task worked with are saved.
                ActivityUtil.setCustomerId(owner, mCustomer, mCustomerUrlBase);

                // A reply without a "user" object opens registration and returns early, skipping
                // downloadResources.
                if(result.json == null || !result.json.has("user")){
                    ((LoginActivity) owner).handleRegister();
                    return;
                } else {
                    ((LoginActivity) owner).checkUserAndOpenHomeScreen(mUsername, mPassword, googleId, true, true);
                }
            }

            // Runs after error replies as well as after a successful login, but not on the
            // registration path.
            downloadResources();
        }
    }

    private class ResetPasswordAsyncTask extends DetachableProgressTask<String, JSONRequest.Response> {

        protected ResetPasswordAsyncTask() {
            super(LoginActivity.this, R.string.sync_popup_title, R.string.sync_initiated);
        }

        @Override
        protected JSONRequest.Response doInBackground(String... loginInfo) {

            // The username is percent-encoded into the query; for example, "a b@x" becomes
            // "a%20b%40x".
            final String urlPath = ActivityUtil.getCustomerUrl(LoginActivity.this) +
                    "home/sendpassword?email=" + Uri.encode(loginInfo[0]);
            final Uri uri = Uri.parse(urlPath);
            JSONRequest.Response response = new JSONRequest(uri, null).go(LoginActivity.this);
            return response;
        }

        @Override
        protected void onPostExecute(JSONRequest.Response response) {
            super.onPostExecute(response);
            // An exception or a server error shows an error popup, preferring the exception's
            // message; otherwise the success popup is shown.
            if (response.exc != null || response.error != null) {
                ContextUtil.popupMessage(LoginActivity.this, getString(R.string.error),
                        response.exc != null ? response.exc.getLocalizedMessage() : response.error);
                return;
            }
            ContextUtil.popupMessage(LoginActivity.this, getString(R.string.pass_success_title),
                    getString(R.string.pass_success_content));
        }
    }

}
