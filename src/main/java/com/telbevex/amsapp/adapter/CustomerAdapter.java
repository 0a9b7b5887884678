/*
 * Feeds an ExpandableListView, with customers as groups and each customer's sub-accounts as
 * children. Both levels show name, currency and status as HTML, and the status turns red when it
 * equals the suspended or closed string resource. Each group row has its own expand button that
 * collapses or expands the group through the parent list. For a customer with no sub-accounts the
 * button is hidden and gets no action. Group and child ids are just positions.
 */
package com.telbevex.amsapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.Customer;
import com.telbevex.amsapp.model.SubAccount;

import java.util.List;

public class CustomerAdapter extends BaseExpandableListAdapter {

    /**
     * Held as given. Group positions index straight into it, and child positions index into each
     * customer's sub-account list.
     */
    private final List<Customer> customerList;
    private final Context mContext;

    public CustomerAdapter(Context context, List<Customer> customerList) {
        this.mContext = context;
        this.customerList = customerList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions go straight to List.get, so an out-of-range group or child position throws
        // instead of returning null.
        return this.customerList.get(groupPosition).getSubAccounts().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the child position, so the first child of every group has id 0.
        // hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        final SubAccount mAccount = (SubAccount) this.getChild(groupPosition, childPosition);
        final String childText;

        // The status text is compared with the localized suspended and closed strings, so the red
        // marking works only when getStatus returns exactly that resource text.
        if (mAccount.getStatus(this.mContext).equals(this.mContext.getString(R.string.suspended)) || mAccount.getStatus(this.mContext).equals(this.mContext.getString(R.string.closed))) {
            // Names are escaped before they are built into HTML, so a '<' or '&' in a name is
            // shown as typed.
            childText = TextUtils.htmlEncode(mAccount.getName()) + " " + mAccount.getCurCurrency() + " <font color='red'>[" + mAccount.getStatus(this.mContext) + "]</font>";
        } else {
            childText = TextUtils.htmlEncode(mAccount.getName()) + " " + mAccount.getCurCurrency() + " [" + mAccount.getStatus(this.mContext) + "]";
        }

        // Child rows are recycled, and the whole text is rebuilt on each bind, so a reused row
        // never shows a previous account.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_subaccount_item, null);
        }

        final TextView txtListChild = (TextView) convertView.findViewById(R.id.text_view);
        txtListChild.setText(Html.fromHtml(childText), TextView.BufferType.SPANNABLE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.customerList.get(groupPosition).getSubAccounts().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.customerList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.customerList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        final Customer mCustomer = (Customer) this.getGroup(groupPosition);
        final String headerTitle;

        if (mCustomer.getStatus(this.mContext).equals(this.mContext.getString(R.string.suspended)) || mCustomer.getStatus(this.mContext).equals(this.mContext.getString(R.string.closed))) {
            headerTitle = TextUtils.htmlEncode(mCustomer.getName()) + " " + mCustomer.getCurCurrency() + " <font color='red'>[" + mCustomer.getStatus(this.mContext) + "]</font>";
        } else {
            headerTitle = TextUtils.htmlEncode(mCustomer.getName()) + " " + mCustomer.getCurCurrency() + " [" + mCustomer.getStatus(this.mContext) + "]";
        }

        // Group rows are inflated on every call and never recycled. Because of this, a hidden
        // button or an old click listener from another group cannot carry over.
        convertView = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_customer_item, null);
        final TextView lblListHeader = (TextView) convertView.findViewById(R.id.text_view);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(Html.fromHtml(headerTitle), TextView.BufferType.SPANNABLE);

        final ImageView expandBtn = (ImageView) convertView.findViewById(R.id.expand_btn);
        final int imageResourceId;

        // The icon follows the expansion state the list passes in at bind time.
        if (isExpanded) {
            imageResourceId = R.mipmap.ic_collapse;
        } else {
            imageResourceId = R.mipmap.ic_expand;
        }

        expandBtn.setImageResource(imageResourceId);

        if (!((Customer) this.getGroup(groupPosition)).getSubAccounts().isEmpty()) {
            expandBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Uses isExpanded as it was when this row was built, and casts parent, so the
                    // adapter must be attached to an ExpandableListView.
                    if (isExpanded) {
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    } else {
                        ((ExpandableListView) parent).expandGroup(groupPosition);
                    }
                }
            });
        } else {
            expandBtn.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions, so they shift whenever the customer list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every sub-account row can be selected, whatever its status.
        return true;
    }

}
