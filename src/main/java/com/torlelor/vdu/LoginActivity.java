/*
 * A four-digit PIN lock screen: typed characters go into an edit field, and four circle images
 * fill to show how many have been entered. When the entry reaches four characters, it is compared
 * with CreatePW.m_pin1. A match closes the screen; a mismatch shows a wrong-PIN message and clears
 * the field. The static m_fVisible flag tells other code whether the screen is up. Back presses
 * never leave the screen; they only refocus the field and reopen the keyboard.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    ImageView pinCircle1;
    ImageView pinCircle2;
    ImageView pinCircle3;
    ImageView pinCircle4;
    EditText  enter_mpin;

    /**
     * Set true in onCreate, and false in onDestroy, on a correct PIN, or when the reset dialog
     * returns button index 1.
     */
    static public boolean  m_fVisible=false;
    /**
     * Holds the most recently created instance, which is handed to the reset dialog as its
     * context.
     */
    static public LoginActivity m_la = null;

    @Override
    protected void onDestroy()
    {
        m_fVisible=false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        m_la = this ;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pincode);
        m_fVisible=true;

        pinCircle1 = findViewById(R.id.imageview_circle1);
        pinCircle2 = findViewById(R.id.imageview_circle2);
        pinCircle3 = findViewById(R.id.imageview_circle3);
        pinCircle4 = findViewById(R.id.imageview_circle4);

        TextView forgot = findViewById(R.id.forgot);
        // The forgot link appears only when a recovery question is stored.
        forgot.setVisibility( CreatePW.m_question.length() <= 0 ? View.GONE : View.VISIBLE );
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("pw", "forgot");
                CreatePW.showResetPinDlg( m_la, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only button index 1 closes the lock screen; any other choice leaves it
                        // showing.
                        if( i == 1 ) {
                            LoginActivity.this.finish();
                            m_fVisible = false;
                        }
              }
          } );

    }
});


        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                // Because this callback is enabled and handles back, the default back action never
                // runs, so the lock screen cannot be dismissed this way.
                enter_mpin.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        enter_mpin.requestFocus();
                        imm.showSoftInput(enter_mpin, 0);
                    }
    }, 100);
        }
};


        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // enter_mpin is assigned after the back callback is built, but the callback reads it only
        // when back is pressed, so it is set by then.
        enter_mpin = findViewById(R.id.editText_enter_mpin);

        // Posting with a 100 ms delay runs the focus and keyboard request after onCreate has
        // returned.
        enter_mpin.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Do something after 100ms
                enter_mpin.requestFocus();
                imm.showSoftInput(enter_mpin, 0);
            }
        }, 100);

        enter_mpin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enter_mpin.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int l = editable.length();
                // After a wrong attempt, the message stays until the first new character is typed.
                if( l == 1 ) LoginActivity.this.findViewById(R.id.wrongPin).setVisibility( View.INVISIBLE );
                // Any entry of four or more characters, including a longer paste, is compared as a
                // whole string.
                if( l >= 4 ) {
                    String pin = editable.toString();

                    // On a mismatch, this filled fourth circle is cleared again below, because l
                    // is reset to 0.
                    pinCircle4.setImageResource(R.drawable.icon_circle2);

                    if (pin.equals(CreatePW.m_pin1)) {
                        LoginActivity.this.finish();
                        m_fVisible = false;
                    } else {
                        LoginActivity.this.findViewById(R.id.wrongPin).setVisibility( View.VISIBLE );
                        // Clearing the text re-enters afterTextChanged with length 0; setting l to
                        // 0 also makes this pass draw all circles empty.
                        LoginActivity.this.enter_mpin.setText("");
                        l = 0 ;
                    }

                }
                // Each circle i is filled when more than i-1 characters are present; with l = 2,
                // circles 1 and 2 are filled and circles 3 and 4 are empty.
                pinCircle1.setImageResource(l > 0 ? R.drawable.icon_circle2 : R.drawable.icon_circle1);
                pinCircle2.setImageResource(l > 1 ? R.drawable.icon_circle2 : R.drawable.icon_circle1);
                pinCircle3.setImageResource(l > 2 ? R.drawable.icon_circle2 : R.drawable.icon_circle1);
                pinCircle4.setImageResource(l > 3 ? R.drawable.icon_circle2 : R.drawable.icon_circle1);
            }
        });
    }
}
