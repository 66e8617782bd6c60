package es.zenravia.daga.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;

/**
 * Company login: takes the company user id and hands it to the login screen, which logs in with it.
 */
public class LoginCompanyActivity extends BaseAppCompatActivity {

    private EditText edtUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_company);

        initComponents();
        initFonts();
        initListeners();
        initGUI();
    }

    @Override
    protected void initComponents() {
        edtUserId = (EditText) findViewById(R.id.loginCompany_edtUserId);
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.loginCompany_btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userId = edtUserId.getText().toString().trim();
                if (TextUtils.isEmpty(userId)) {
                    edtUserId.setError(getString(R.string.error_field_required));
                    edtUserId.requestFocus();
                } else {
                    Intent intent = new Intent(LoginCompanyActivity.this, LoginActivity.class);
                    intent.putExtra("userId", userId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void initGUI() {
    }
}
