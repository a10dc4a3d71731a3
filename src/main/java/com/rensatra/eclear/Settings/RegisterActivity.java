/*
 * Runs a free registration form: six fields are checked in a fixed order on each register click,
 * and a request goes to the UserFreeRegistrationServlet endpoint through HttpCall only when all
 * checks pass. A TextWatcher inserts dashes into the CNIC field while typing, and the dashes are
 * stripped again before sending. RegisterResultProcess shows the server's reply in the shared
 * dialog, whose Ok button closes the screen unless ERROR_FLAG marks an IOException reply.
 */
package com.rensatra.eclear.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.NxGEditText;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity {
    /**
     * Static, so it is shared by every instance. It is reset to false at each reply and set only
     * when the reply contains "IOException".
     */
    private static boolean ERROR_FLAG=false;
    private NxGEditText txtFullName,txtEmail,txtCEmail,txtCnic,txtMobile,txtCity;
    private AlertDialog dialog;
    private ProgressDialog pDialog;
    TextView error_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    private void initViews() {
        txtFullName=findViewById(R.id.fullName);
        txtEmail=findViewById(R.id.txtEmail);
        txtCEmail=findViewById(R.id.txtCEmail);
        txtCnic=findViewById(R.id.txtCnic);
        txtMobile=findViewById(R.id.txtMobile);
        txtCity=findViewById(R.id.txtCity);
        error_txt = findViewById(R.id.content);

        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtVersion.setText(AppConfig.ClientVersion);
        // One progress dialog is created here and reused for every submission; the result callback
        // dismisses it.
        pDialog=new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("")
                .setTitle("Message")
                .setIcon(R.drawable.message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // After a successful or server-rejected reply, Ok closes the form; after an
                // IOException it stays open for another try.
                if (!ERROR_FLAG) {
                    finish();

                }
            }
        });

         dialog=builder.create();
        // Inserts the CNIC dashes as the user types
        txtCnic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A dash is added when typing brings the text to 5 and 13 characters, so typing 13
                // digits yields "12345-1234567-1". The appended dash fires this callback again at
                // lengths 6 and 14, which add nothing; deleting back to 5 or 13 adds none.
                if ((charSequence.length() == 5 || charSequence.length() == 13) && count > before) {
                    txtCnic.append("-");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void btnRegisterOnClick(View v) {
        error_txt.setText("");
        String fullName = txtFullName.getText().toString().trim();
        String email = txtEmail.getText().toString().trim();
        String confirmEmail = txtCEmail.getText().toString().trim();
        String cnic = txtCnic.getText().toString().trim();
        String number = txtMobile.getText().toString().trim();
        String city = txtCity.getText().toString().trim();
        // Dashes from the watcher are removed, so "12345-1234567-1" gives 13 digits and passes the
        // length check, as do 13 digits typed with no dashes.
        String cnicDigits=cnic.replace("-","");

        // Every field's error styling is cleared first, so only the field that fails below is
        // marked.
        txtFullName.setDefault();
        txtCEmail.setDefault();
        txtEmail.setDefault();
        txtCnic.setDefault();
        txtMobile.setDefault();
        txtCity.setDefault();

        // The first failing check marks its field, focuses it and shows the same text in error_txt
        // and a toast; later checks are not run.
        if (fullName.length() <= 0) {

            txtFullName.setError();
            txtFullName.requestFocus();
            error_txt.setText("Please enter your name!");
            Toast.makeText(getApplicationContext(), "Please enter your name!", Toast.LENGTH_SHORT).show();

        } else if (email.length() <= 0) {
            txtEmail.setError();
            txtEmail.requestFocus();
            error_txt.setText("Please enter email!");
            Toast.makeText(getApplicationContext(), "Please enter email!", Toast.LENGTH_SHORT).show();

        } else if (!isEmailValid(email)) {
            txtEmail.setError();
            txtEmail.requestFocus();
            error_txt.setText("Please enter valid email!");
            Toast.makeText(getApplicationContext(), "Please enter valid email!", Toast.LENGTH_SHORT).show();

                }else if(!(email.equals(confirmEmail))){

            // The confirmation must equal the email exactly after trimming, case included; both
            // fields are flagged and focus goes to the confirmation.
            txtEmail.setError();
            txtCEmail.setError();
            txtCEmail.requestFocus();
            error_txt.setText("Email not match");
            Toast.makeText(getApplicationContext(), "Email not match", Toast.LENGTH_SHORT).show();

        } else if (cnicDigits.length()!=13) {
            txtCnic.setError();
            txtCnic.requestFocus();
            error_txt.setText("Invalid CNIC");
            Toast.makeText(getApplicationContext(), "Invalid CNIC", Toast.LENGTH_SHORT).show();

        }else if(!(number.length()==11)){
            // The trimmed mobile number must be exactly 11 characters; the characters themselves
            // are not checked.
            txtMobile.setError();
            txtMobile.requestFocus();
            error_txt.setText("Invalid Mobile Number");
            Toast.makeText(getApplicationContext(), "Invalid Mobile Number", Toast.LENGTH_SHORT).show();
        }
        else if (city.isEmpty()) {

            txtCity.setError();
            txtCity.requestFocus();
            error_txt.setText("Please Enter City Name");
            Toast.makeText(getApplicationContext(), "Please Enter City Name", Toast.LENGTH_SHORT).show();

        }else {

            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            // The username sent is the email prefixed with AppConfig.DemoUserCode. The name, CNIC
            // digits, city and mobile go through encodeParam, while userName and email are
            // inserted as typed.
            String uName = AppConfig.DemoUserCode + email;
            fullName = encodeParam(fullName);
            String call = AppConfig.baseURL + "UserFreeRegistrationServlet?userName=" + uName + "&name=" + fullName + "&email="
                    + email + "&CNIC=" + encodeParam(cnicDigits) +"&city="+encodeParam(city)+ "&mobileNumber=" + encodeParam(number) + "&device=android";

            System.out.println("Register Activity : " + call);
            // The reply arrives in RegisterResultProcess, which also dismisses the spinner shown
            // above.
            HttpCall client = new HttpCall(getApplicationContext(), new RegisterResultProcess());
            client.execute(call);


        }

    }

    public boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;

    }
    private static String encodeParam(String value) {
        try {
            // URLEncoder writes spaces as "+", which are then turned into "%20", so "New Town"
            // becomes "New%20Town". A literal plus was already encoded as "%2B" and is untouched.
            // If UTF-8 is reported unsupported, the raw value is returned.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private boolean isValidUsername(String username) {
        // Accepts only strings made entirely of ASCII letters, digits or underscores; null gives
        // false.
        Pattern p = Pattern.compile("[A-Za-z0-9_]+");
        return ((username != null) && p.matcher(username).matches());
    }

    public void btnBackOnClick(View v) {
        finish();
    }

    private class RegisterResultProcess implements CallReturn {
        @Override
        public String onCallCompleted(String result) {
            // ERROR_FLAG is reset for each reply so an earlier failure does not keep the form open
            // after a later success.
            ERROR_FLAG=false;
            pDialog.dismiss();
            System.out.println("Register Activity : " + result);
            // Any reply containing "IOException" is replaced by a retry message; every other
            // reply, including server error text, is shown as received.
            if (result.contains("IOException")) {
                ERROR_FLAG=true;
                dialog.setMessage("Please Refresh or Try Again Later");
                dialog.show();
            } else {
                dialog.setMessage(result);
                dialog.show();
            }

            return null;
        }

    }
}
