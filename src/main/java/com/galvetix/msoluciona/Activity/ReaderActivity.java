/*
 * Full-screen QR scanner that records a visit for the client named in the code. The camera starts
 * in onResume with this activity as result handler and stops in onPause. A scan is split into
 * client id and name, and DatabaseHelper.pendingRecordExists looks for a pending record of that
 * client. If one is found, a dialog asks for an exit comment and saves on "Enviar". Otherwise the
 * record is saved at once with a null comment. Each save shows a toast and finishes this screen,
 * returning to MainActivity.
 */
package com.galvetix.msoluciona.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.Result;
import com.galvetix.msoluciona.Model.DatabaseHelper;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ReaderActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Escanea el código QR");

        scanner = new ZXingScannerView(this);
        setContentView(scanner);
    }

    @Override
    public void onPause() {
        super.onPause();

        scanner.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, right before the camera starts, so results
        // reach this activity after a pause.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);

        String resultString = rawResult.getText();
        // The QR text is "client_id%client_name", e.g. "12%Name" gives "12" and "Name". Other text
        // is refused and the scanner goes on.
        if (resultString.split("%").length < 2) {
            Toast.makeText(this, "Código QR no válido", Toast.LENGTH_SHORT).show();
            // After a result the scanner preview stays stopped until resumeCameraPreview is
            // called, so a refused code must restart it here.
            scanner.resumeCameraPreview(this);
            return;
        }
        // Only the first two parts are used, so "12%Name%x" still gives "12" and "Name".
        final String client_id = resultString.split("%")[0];
        final String client_name = resultString.split("%")[1];
        // A non-null value means a pending record exists; it is passed back to saveRecord so the
        // exit is stored against that record.
        final String existingRecord = databaseHelper.pendingRecordExists(this, client_id);

        if (existingRecord != null) {
            final EditText input  = new EditText(this);
            // Sentence capitalisation starts the comment with a capital letter.
            input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            new AlertDialog.Builder(this)
                    .setTitle("Salida")
                    .setMessage("¿Quieres dejar algún comentario?")
                    .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseHelper databaseHelper = new DatabaseHelper(ReaderActivity.this);
                            // The comment is read only when the button is pressed, so it holds
                            // whatever was typed in the dialog.
                            databaseHelper.saveRecord(ReaderActivity.this, existingRecord, client_id, client_name, input.getText().toString());
                            Toast.makeText(ReaderActivity.this, "Guardado", Toast.LENGTH_SHORT).show();
                            ReaderActivity.this.finish();
                        }})

                    .setView(input, 40, 0, 40, 0)
                    .show();
        } else {
            // existingRecord is null on this path, and no comment is asked for, so null goes in
            // its place.
            databaseHelper.saveRecord(this, existingRecord, client_id, client_name, null);
            Toast.makeText(this, "Guardado", Toast.LENGTH_SHORT).show();
            ReaderActivity.this.finish();
        }
    }
}
