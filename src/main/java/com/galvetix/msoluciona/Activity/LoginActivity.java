/*
 * Shows a login form prefilled with the number and phone of the last successful login, read
 * through StorageService. The button first checks that both fields are filled, then hands them to
 * WebService.login, which answers asynchronously through a listener. A non-null answer without an
 * "error" value stores the credentials and the worker's fields, opens MainActivity and finishes
 * this screen. A null answer or one with an "error" value only shows a message, so the user stays
 * on this screen and can retry.
 */
package com.galvetix.msoluciona.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galvetix.msoluciona.R;
import com.galvetix.msoluciona.Service.StorageService;
import com.galvetix.msoluciona.Service.WebService;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Button loginButton;
    private EditText numberField, phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Bienvenid@");
        setContentView(R.layout.activity_login);

        numberField = findViewById(R.id.number_field);
        phoneField = findViewById(R.id.phone_field);

        String lastLoginNumber = StorageService.sharedService().load(this, StorageService.LAST_LOGIN_NUMBER_KEY);
        String lastLoginPhone = StorageService.sharedService().load(this, StorageService.LAST_LOGIN_PHONE_KEY);

        numberField.setText(lastLoginNumber);
        phoneField.setText(lastLoginPhone);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so the anonymous listener below can capture them; the callback
                // therefore saves exactly the values that were sent, even if the fields are edited
                // while the request runs.
                final String number = numberField.getText().toString();
                final String phone = phoneField.getText().toString();

                if (number.isEmpty() || phone.isEmpty()) {
                    WebService.sharedService().showError(LoginActivity.this, "Datos incompletos");
                } else {
                    WebService.sharedService().login(LoginActivity.this, number, phone, new WebService.OnResultListener() {
                        @Override
                        public void onResultReceived(JSONObject result) {
                            if (result == null) {
                                // A null result gets a null message, leaving the wording to
                                // showError.
                                WebService.sharedService().showError(LoginActivity.this, null);
                            } else {
                                // isNull is true both when "error" is missing and when it holds
                                // JSON null, so either counts as success.
                                if (result.isNull("error")) {
                                    // Credentials are stored only after success, so the next
                                    // launch prefills the last login that worked, not the last one
                                    // typed.
                                    StorageService.sharedService().save(LoginActivity.this, StorageService.LAST_LOGIN_NUMBER_KEY, number);
                                    StorageService.sharedService().save(LoginActivity.this, StorageService.LAST_LOGIN_PHONE_KEY, phone);

                                    JSONObject workerJSON = result.optJSONObject("worker");
                                    // The server's "workerSuper_id" goes to WORKER_ID_KEY and
                                    // "worker_id" to WORKER_NUMBER_KEY; optString gives "" for a
                                    // missing field.
                                    StorageService.sharedService().save(LoginActivity.this, StorageService.WORKER_ID_KEY, workerJSON.optString("workerSuper_id"));
                                    StorageService.sharedService().save(LoginActivity.this, StorageService.WORKER_NUMBER_KEY, workerJSON.optString("worker_id"));
                                    StorageService.sharedService().save(LoginActivity.this, StorageService.WORKER_NAME_KEY, workerJSON.optString("name"));

                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    LoginActivity.this.startActivity(intent);
                                    // Finishing removes the login screen from the back stack, so
                                    // Back in MainActivity does not return here.
                                    LoginActivity.this.finish();
                                } else {
                                    WebService.sharedService().showError(LoginActivity.this, result.optString("error"));
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
