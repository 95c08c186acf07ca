/*
 * Runs a multi-page dialog that sets up a four-character PIN with an optional recovery question
 * and answer. A second dialog checks that answer before letting a caller reset the PIN. Both
 * dialogs share the static m_dialog, m_page and value fields, and setPage switches one inflated
 * createpin1 layout between pages by showing either the PIN field or the text field and swapping
 * the labels. createPin moves through pages 1 to 4, and savePin writes the results to the
 * activity's private preferences. Button handlers are attached in the show callback because the
 * buttons exist only after show, and replacing the positive button's listener keeps the dialog
 * open when a check fails.
 */
package com.torlelor.vdu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CreatePW
{
    /**
     * The dialog now being shown; setPage reads its buttons, so it must be created and shown
     * before setPage runs.
     */
    static AlertDialog m_dialog;
    /**
     * Current page: 0 is the reset answer check, 1 the first PIN, 2 the repeated PIN, 3 the
     * question and 4 the answer.
     */
    static int m_page;
    /**
     * These are static, so they outlive a dialog; showResetPinDlg reads m_question and m_answer as
     * they stand, so they must hold the saved values before it is called.
     */
    static String m_pin1, m_pin2, m_question, m_answer;

    /**
     * Records the page and reconfigures the shared view for it; a number outside 0 to 4 still sets
     * m_page and schedules focus but changes no views.
     */
    static void setPage(View dialogView, final int page)
    {
        m_page = page;

        Log.d ("pw", "Setpage "+page);

        final EditText editPin = dialogView.findViewById (R.id.id_editPin);
        final EditText editTxt = dialogView.findViewById (R.id.id_editTxt);
        final TextView tvError = dialogView.findViewById (R.id.id_error);
        final TextView tvTitle = dialogView.findViewById (R.id.id_title);
        final TextView tvDesc = dialogView.findViewById (R.id.id_txt);

        // Page 0 hides this button, and every other page relabels it.
        final Button backBtn = m_dialog.getButton(DialogInterface.BUTTON_NEGATIVE );

        final InputMethodManager imm = (InputMethodManager)MainActivity.m_ma.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus and the keyboard are requested 100 ms later, so the visibility changes made below
        // in this call are in place first; pages 1 and 2 focus the PIN field and the other pages
        // focus the text field.
        editTxt.postDelayed(new Runnable()
        {
            public void run()
            {
                Log.d ("pw", "Focus "+page);

                if(page == 1 || page == 2)
                {
                    editPin.requestFocus();
                    imm.showSoftInput(editPin,  0);
                }
                else
                {
                    editTxt.requestFocus();
                    imm.showSoftInput(editTxt,  0);
                }
            }
        }, 100);

        // The reset check shows the stored question as the description above an empty answer
        // field.
        if(page == 0) // init
        {
            editTxt.setText("");
            editTxt.setVisibility(View.VISIBLE);
            editPin.setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);
            tvError.setText("");

            tvTitle.setText(R.string.str_pin_title_0);
            tvDesc.setText(m_question);
        }
        else if(page == 1) // Password1
        {
            editPin.setText("");
            editPin.setVisibility(View.VISIBLE);
            editTxt.setVisibility(View.GONE);
            // On page 1 the back button means going without a PIN, which createPin's back handler
            // saves.
            backBtn.setText(R.string.str_nopin);
            tvError.setText("");

            tvTitle.setText(R.string.str_pin_title_1);
            tvDesc.setText(R.string.str_pin_desc_1);
        }
        else if(page == 2) // Password2
        {
            editPin.setText("");
            editPin.setVisibility(View.VISIBLE);
            editTxt.setVisibility(View.GONE);
            backBtn.setText(R.string.str_back);
            tvError.setText("");

            tvTitle.setText(R.string.str_pin_title_2);
            tvDesc.setText(R.string.str_pin_desc_2);
        }
        else if(page == 3) // Question
        {
            // Pages 3 and 4 refill earlier entries so that stepping back keeps what was typed,
            // while the PIN pages always start empty.
            editTxt.setText(m_question);
            editTxt.setVisibility(View.VISIBLE);
            editPin.setVisibility(View.GONE);
            backBtn.setText(R.string.str_back);
            tvError.setText("");

            tvTitle.setText(R.string.str_pin_title_3);
            tvDesc.setText(R.string.str_pin_desc_3);
        }
        else if(page == 4) // Answer
        {
            editTxt.setText(m_answer);
            editTxt.setVisibility(View.VISIBLE);
            editPin.setVisibility(View.GONE);
            backBtn.setText(R.string.str_back);
            tvError.setText("");

            tvTitle.setText(R.string.str_pin_title_4);
            tvDesc.setText(R.string.str_pin_desc_4);
        }
    }

    /**
     * Calls ok only when the trimmed answer equals m_answer exactly, case included. A wrong answer
     * shows an error and keeps the dialog open, and Cancel just closes it.
     */
    static void showResetPinDlg(Context parent, DialogInterface.OnClickListener ok)
    {
        final View dialogView = LayoutInflater.from(MainActivity.m_ma).inflate(R.layout.createpin1, null);
        final EditText editPin = dialogView.findViewById (R.id.id_editPin);
        final EditText editTxt = dialogView.findViewById (R.id.id_editTxt);
        final TextView tvError = dialogView.findViewById (R.id.id_error);

        m_dialog = new AlertDialog.Builder (parent).setView (dialogView).setCancelable (false).setPositiveButton(MainActivity.m_ma.getResources().getString(R.string.str_next), null)
                .setNeutralButton(MainActivity.m_ma.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener ()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create();

        m_dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Page 0 is set inside onShow because setPage needs the dialog's buttons to exist.
                setPage (dialogView, 0);
                editTxt.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        tvError.setText("");
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)   {   }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)   {   }
                });
                Button positiveButton = m_dialog.getButton(AlertDialog.BUTTON_POSITIVE );
                positiveButton.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String answer = editTxt.getText().toString().trim();
                        // equals on a null m_answer returns false, so in that case no answer
                        // passes.
                        if (answer.equals (m_answer))
                        {
                            // ok receives which = 1 and a null dialog argument, so it must not use
                            // that argument.
                            ok.onClick(null, 1);
                            m_dialog.dismiss();
                        }
                        else
                        {
                            tvError.setText(R.string.str_errWrong);
                        }
                    }
                });
            }
        });
        m_dialog.show();
    }

    /**
     * Stores the PIN under "pin", the question under "q" and the answer under "a" in the
     * activity's private preferences. apply writes asynchronously, and then refreshMenu is called
     * on the activity. An empty PIN is stored as an empty string rather than removed.
     */
    static void savePin()
    {
        SharedPreferences sharedPref = MainActivity.m_ma.getPreferences (Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString ("pin", m_pin1);
        editor.putString ("q", m_question);
        editor.putString ("a", m_answer);
        editor.apply();
        MainActivity.m_ma.refreshMenu();
    }

    /**
     * Starts on page 1 with Next, Back and Cancel. Cancel closes without writing anything, so any
     * stored PIN stays as it was.
     */
    static void createPin()
    {
        final View dialogView = LayoutInflater.from(MainActivity.m_ma).inflate(R.layout.createpin1, null);
        final EditText editPin = dialogView.findViewById (R.id.id_editPin);
        final EditText editTxt = dialogView.findViewById (R.id.id_editTxt);
        final TextView tvError = dialogView.findViewById (R.id.id_error);

        m_dialog = new AlertDialog.Builder(MainActivity.m_ma).setView(dialogView).setCancelable(false).setPositiveButton(MainActivity.m_ma.getResources().getString(R.string.str_next), null)
                .setNegativeButton(MainActivity.m_ma.getResources().getString(R.string.str_back), null).setNeutralButton(MainActivity.m_ma.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create();

        m_dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                setPage (dialogView, 1);
                editTxt.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        // The error clears only when the field is not empty. When page 2 empties
                        // the field after a mismatch, its error message therefore stays visible.
                        if(editable.toString().length() > 0)
                        {
                            tvError.setText("");
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)   {   }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)   {   }
                });
                editPin.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        if(editable.toString().length() > 0)
                        {
                            tvError.setText("");
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)   {   }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)   {   }
                });

                Button backButton = m_dialog.getButton(AlertDialog.BUTTON_NEGATIVE );
                backButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Back steps down one page from 2, 3 or 4; on page 1 it saves with no PIN
                        // and closes.
                        if(m_page > 1)
                        {
                            setPage (dialogView, m_page - 1);
                        }
                        else
                        {
                            // No pin
                            m_pin1 = m_pin2 = "";
                            savePin();
                            m_dialog.dismiss();
                        }
                    }
                });

                Button positiveButton = m_dialog.getButton(AlertDialog.BUTTON_POSITIVE );
                positiveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Pages 1 and 2 read the PIN field and pages 3 and 4 read the text field;
                        // the text is not trimmed at this point.
                        EditText et = (m_page <= 2) ? editPin : editTxt;
                        String str = et.getText().toString();

                        if(m_page == 1)
                        {
                            // Only the length is checked, so "1234" moves on to page 2 and "123"
                            // shows the four-digit error.
                            if(str.length() != 4)
                            {
                                tvError.setText(R.string.str_err4Digits);
                            }
                            else
                            {
                                m_pin1 = str;
                                setPage (dialogView, 2);
                            }
                        }
                        else if(m_page == 2)
                        {
                            // A mismatch keeps m_pin1 and stays on page 2 with the field cleared,
                            // so only the repeat needs retyping.
                            if(!str.equals (m_pin1))
                            {
                                tvError.setText(R.string.str_errSame);
                                editPin.setText("");
                            }
                            else
                            {
                                m_pin2 = str;
                                setPage (dialogView, 3);
                            }
                        }
                        else if (m_page == 3)
                        {
                            // An empty question skips recovery: the question and answer are saved
                            // as empty strings and the dialog closes.
                            if (str.length() < 1)
                            {
                                m_answer = m_question = "";
                                savePin();
                                m_dialog.dismiss();
                            }
                            else
                            {
                                m_question = str;
                                setPage (dialogView, 4);
                            }
                        }
                        else if (m_page == 4)
                        {
                            // The length check runs on the untrimmed text, and the answer is
                            // stored trimmed so that it matches the trimmed input that
                            // showResetPinDlg compares.
                            if(str.length() < 1)
                            {
                                tvError.setText(R.string.str_errEmpty);
                            }
                            else
                            {
                                m_answer = str.trim();
                                savePin();
                                m_dialog.dismiss();
                            }
                        }
                    }
                });
            }
        });

        m_dialog.show();
    }
}
