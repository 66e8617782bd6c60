package es.zenravia.daga.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.Utils;

/**
 * Sign-up. On success it goes back to the login with the new account's mail and password.
 */
public class RegisterActivity extends BaseAppCompatActivity {

    private EditText edtMail, edtPassword, edtPasswordRepeat, edtName, edtSurname, edtHeight, edtWeight;
    private TextView txtBirthDate;
    private RadioButton rbMale;
    private View mProgressView;
    private Calendar birthDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    public void onBackPressed() {
        if (mProgressView.getVisibility() == View.GONE) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void initComponents() {
        edtMail = (EditText) findViewById(R.id.register_edtMail);
        edtPassword = (EditText) findViewById(R.id.register_edtPassword);
        edtPasswordRepeat = (EditText) findViewById(R.id.register_edtPasswordRepeat);
        edtName = (EditText) findViewById(R.id.register_edtName);
        edtSurname = (EditText) findViewById(R.id.register_edtSurname);
        edtHeight = (EditText) findViewById(R.id.register_edtHeight);
        edtWeight = (EditText) findViewById(R.id.register_edtWeight);
        txtBirthDate = (TextView) findViewById(R.id.register_txtBirthDate);
        rbMale = (RadioButton) findViewById(R.id.register_rbMale);
        mProgressView = findViewById(R.id.progressBar);
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
        txtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar shown = birthDate != null ? birthDate : Calendar.getInstance();
                new DatePickerDialog(RegisterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        setBirthDate(year, month, day);
                    }
                }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.register_btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mProgressView.getVisibility() == View.GONE) {
                    attemptRegister();
                }
            }
        });
    }

    @Override
    protected void initGUI() {
    }

    protected void setBirthDate(int year, int month, int day) {
        birthDate = Calendar.getInstance();
        birthDate.clear();
        birthDate.set(year, month, day);
        txtBirthDate.setText(AppConstants.formatter.format(birthDate.getTime()));
        txtBirthDate.setError(null);
    }

    private void attemptRegister() {
        View focusView = null;
        String mail = edtMail.getText().toString().trim();
        String password = edtPassword.getText().toString();

        for (EditText required : new EditText[]{edtWeight, edtHeight, edtSurname, edtName}) {
            required.setError(null);
            if (TextUtils.isEmpty(required.getText().toString().trim())) {
                required.setError(getString(R.string.error_field_required));
                focusView = required;
            }
        }
        if (birthDate == null) {
            txtBirthDate.setError(getString(R.string.error_field_required));
            focusView = txtBirthDate;
        }
        edtPasswordRepeat.setError(null);
        if (!password.equals(edtPasswordRepeat.getText().toString())) {
            edtPasswordRepeat.setError(getString(R.string.error_different_password));
            focusView = edtPasswordRepeat;
        }
        edtPassword.setError(null);
        if (password.length() <= 1 || password.length() >= 20) {
            edtPassword.setError(getString(R.string.error_password_wrong_size));
            focusView = edtPassword;
        }
        edtMail.setError(null);
        if (!Utils.isEmailValid(mail)) {
            edtMail.setError(getString(R.string.error_invalid_email));
            focusView = edtMail;
        }

        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        int cms;
        double kg;
        EditText failed = edtHeight;
        try {
            cms = Integer.parseInt(edtHeight.getText().toString().trim());
            failed = edtWeight;
            kg = Double.parseDouble(edtWeight.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            failed.setError(getString(R.string.error_invalid_value));
            failed.requestFocus();
            return;
        }
        new TaskRegister(mail, password, edtName.getText().toString().trim(), edtSurname.getText().toString().trim(),
                birthDate.getTimeInMillis(), rbMale.isChecked(), cms, kg).execute();
    }

    private class TaskRegister extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {

        private final String mail, password, name, surname;
        private final long birthday;
        private final boolean male;
        private final int cms;
        private final double kg;

        TaskRegister(String mail, String password, String name, String surname, long birthday, boolean male, int cms, double kg) {
            this.mail = mail;
            this.password = password;
            this.name = name;
            this.surname = surname;
            this.birthday = birthday;
            this.male = male;
            this.cms = cms;
            this.kg = kg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected DGObjectResponse doInBackground(Void... params) {
            return RESTManager.wsRegister(mail, password, name, surname, birthday, male, cms, kg);
        }

        @Override
        protected void onPostExecute(DGObjectResponse response) {
            super.onPostExecute(response);
            showProgress(false);
            if (response.getError() >= 0) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                intent.putExtra("mail", mail);
                intent.putExtra("password", password);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.register_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
