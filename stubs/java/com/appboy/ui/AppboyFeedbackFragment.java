package com.appboy.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for Appboy's feedback form: a message field and a Send button. Send logs the message
 * (tag "Appboy") instead of sending it, clears the field and tells the listener.
 */
public class AppboyFeedbackFragment extends Fragment {

    private a_2 listener;

    /** Sets the listener told when feedback was sent. */
    public void a(a_2 feedbackListener) {
        listener = feedbackListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackgroundColor(0xFFFFFFFF);
        final EditText message = new EditText(getActivity());
        message.setHint("Message");
        Button send = new Button(getActivity());
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Appboy", "feedback: " + message.getText());
                message.setText("");
                if (listener != null) {
                    listener.a();
                }
            }
        });
        form.addView(message);
        form.addView(send);
        return form;
    }
}
