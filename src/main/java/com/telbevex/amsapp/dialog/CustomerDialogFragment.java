/*
 * Shows a small menu for one customer. Each of its buttons opens another screen for that customer
 * and then closes the menu. newInstance packs the customer id, username and edit flag into the
 * arguments, onCreate reads them back, and onCreateView wires the three buttons. When the menu is
 * not in edit mode, only the announcement button stays visible.
 */
package com.telbevex.amsapp.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telbevex.amsapp.AnnouncementActivity;
import com.telbevex.amsapp.CustomerFormActivity;
import com.telbevex.amsapp.R;
import com.telbevex.amsapp.SubusernameFormActivity;

public class CustomerDialogFragment extends DialogFragment {
    /**
     * Customer id, passed as the cust_id extra to every screen opened from this menu.
     */
    private String custId;
    private String username;
    /**
     * When false, the edit and add-sub buttons are hidden, leaving announcements as the only
     * action.
     */
    private boolean isEditMode;

    public static CustomerDialogFragment newInstance (String custId,
                                                          String username, boolean isEditMode) {
        CustomerDialogFragment customerDialogFragment = new CustomerDialogFragment();
        
        Bundle args = new Bundle();
        args.putString("id", custId);
        args.putString("username", username);
        args.putBoolean("is_edit_mode", isEditMode);
        customerDialogFragment.setArguments(args);
        
        return customerDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        custId = getArguments().getString("id");
        username = getArguments().getString("username");
        isEditMode = getArguments().getBoolean("is_edit_mode");
        
        int style = DialogFragment.STYLE_NO_TITLE;
        // No title bar and a translucent theme, so the look of the menu comes from its layout.
        int theme = android.R.style.Theme_Translucent;
        setStyle(style, theme);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_dialog, container);
        // This one listener variable is reassigned for each button, and each button keeps the
        // instance it was given.
        View.OnClickListener onClickListener;
        
        Button announcementBtn = (Button) view.findViewById(R.id.announcement_btn);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The announcement screen is the only one that also receives the username.
                Intent addIntent = new Intent(getActivity(), AnnouncementActivity.class);
                addIntent.putExtra("cust_id", custId);
                addIntent.putExtra("username", username);
                getActivity().startActivity(addIntent);
                // The menu closes after starting the next screen, so it is gone when the user
                // comes back.
                dismiss();
            }
        };
        announcementBtn.setOnClickListener(onClickListener);

        Button editBtn = (Button) view.findViewById(R.id.edit_btn);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(getActivity(), CustomerFormActivity.class);
                addIntent.putExtra("cust_id", custId);
                getActivity().startActivity(addIntent);
                dismiss();
            }
        };
        editBtn.setOnClickListener(onClickListener);
        
        Button addSubBtn = (Button) view.findViewById(R.id.add_sub_btn);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(getActivity(), SubusernameFormActivity.class);
                addIntent.putExtra("cust_id", custId);
                getActivity().startActivity(addIntent);
                dismiss();
            }
        };
        addSubBtn.setOnClickListener(onClickListener);
        
        // The buttons are hidden with GONE rather than INVISIBLE, so they take no space and the
        // menu shrinks to a single button.
        if (!isEditMode) {
            editBtn.setVisibility(View.GONE);
            addSubBtn.setVisibility(View.GONE);
        }
        
        return view;
    }
}
