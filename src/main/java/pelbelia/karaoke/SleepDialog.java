/*
 * Dialog for setting the sleep timer in minutes that SleepService counts down. Sleep stores the
 * number in SleepService.TIME_SLEEP and, when it is not zero, clears the service's cancel and quit
 * flags and starts the service. Cancel zeroes the time and sets cancel. Both buttons hide the
 * keyboard and close the dialog.
 */
package pelbelia.karaoke;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class SleepDialog extends DialogFragment {

    EditText edit;

    public SleepDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sleep_dialog, container, false);
        getDialog().setTitle("Sleep time");

        edit = (EditText) rootView.findViewById(R.id.editText);
        edit.requestFocus();
        // The field already has focus, so the keyboard opens with the dialog.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final TextView txtSleep = (TextView) rootView.findViewById(R.id.txtSleep);
        final TextView txtCancel = (TextView) rootView.findViewById(R.id.cancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), "Cancel scheduling the sleep", Toast.LENGTH_LONG).show();
                dismiss();

                // The countdown checks TIME_SLEEP and cancel each second, so either change ends a
                // running countdown.
                SleepService.TIME_SLEEP = 0;
                SleepService.cancel = true;
                Ultil.hiddendKeyBoard(getActivity());
            }
        });
        // Shows the current time, for example 15, with the cursor placed after it.
        edit.setText(SleepService.TIME_SLEEP + "");

        edit.setFocusable(true);
        edit.setSelection(edit.getText().toString().length());

        txtSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = edit.getText().toString();

                // Blank input counts as 0, so Sleep with an empty field starts no countdown.
                if(s == null || "".equals(s.trim())) s = "0";
                SleepService.TIME_SLEEP = Integer.parseInt(s);

                // Both flags are cleared before the start because the countdown loop ends as soon
                // as either is set.
                if (SleepService.TIME_SLEEP != 0) {
                    SleepService.cancel = false;
                    SleepService.quit = false;
                    Intent intent = new Intent(getActivity(), pelbelia.karaoke.SleepService.class);
                    getActivity().startService(intent);
                    Toast.makeText(getActivity(), "Start scheduling the sleep", Toast.LENGTH_LONG).show();
                }

                Ultil.hiddendKeyBoard(getActivity());
                dismiss();
            }
        });
        return rootView;
    }

}
