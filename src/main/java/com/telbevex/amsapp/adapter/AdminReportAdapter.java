/*
 * Draws an admin report as a list of row kinds (gaps, totals, headers, titles, subtitles and
 * per-account rows) and lets the user select account rows. getItemViewType maps each AdminReport's
 * type to a row kind, and getView inflates that kind's layout and fills it from the item. Account
 * rows carry the selection handlers: a long press turns on multi-select mode, taps then toggle
 * account ids in selectedId, and a tap outside the mode reports the single account id. The mode
 * and the id list are shared by all rows, and the owner learns of mode changes through
 * ReportItemListener, which must be set with setListener before any row is touched. getSelectedIds
 * reads the current selection as one string.
 */
package com.telbevex.amsapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.AdminReport;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class AdminReportAdapter extends ArrayAdapter<AdminReport> {

    /**
     * Account ids of rows picked in multi-select mode, each at most once.
     */
    private final ArrayList<String> selectedId = new ArrayList<>();
    /**
     * Receives the selection callbacks. The click handlers call it with no null check, so
     * setListener must run before a row can be tapped or long-pressed.
     */
    private ReportItemListener mListener;
    /**
     * True from the first long press until a tap removes the last selected id. While it is true, a
     * tap toggles a row instead of reporting a single selection.
     */
    private boolean isMultiSelected;
    /**
     * Both typefaces are read from assets once, in the constructor, and shared by every row.
     */
    private final Typeface tahoma;
    private final Typeface tahomaBold;
    private final LayoutInflater inflater;
    private final boolean showFullName;

    /**
     * Row kinds, matched against AdminReport.getType() in getItemViewType. Any type outside -5 to
     * -1 is drawn as a normal account row.
     */
    private static final int TYPE_GAP = -5;
    private static final int TYPE_TOTAL = -4;
    private static final int TYPE_HEADER = -3;
    private static final int TYPE_SUBTITLE = -2;
    private static final int TYPE_TITLE = -1;
    private static final int TYPE_NORMAL = 0;

    /**
     * Only the views that a row kind's layout is searched for get filled. Gap and header rows set
     * just bgView, while title and subtitle rows put their content_text view into customerText.
     */
    static class ViewHolder {
        public TextView customerText;
        public TextView displaynameText;
        public TextView bfText;
        public TextView wlText;
        public TextView prText;
        public TextView totalText;
        public View bgView;
    }

    public interface ReportItemListener {

        /**
         * Called with the row's account id when a normal row is tapped while multi-select mode is
         * off.
         */
        void OnSingleSelection(String accId);

        /**
         * Called once, on the long press that turns multi-select mode on.
         */
        void OnMultiSelectionActivated();

        /**
         * Called when a tap removes the last selected id and the mode turns off.
         */
        void OnMultiSelectionDeactivated();

    }

    /**
     * The layout given to super is the normal row layout, but getView inflates the layout for each
     * row kind itself.
     */
    public AdminReportAdapter(Context context, List<AdminReport> adminReports, boolean showFullName) {
        super(context, R.layout.view_admin_report_item, adminReports);
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
        this.tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
        this.showFullName = showFullName;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an item of type -3 gives TYPE_HEADER, and one of type 0 or 7 gives
        // TYPE_NORMAL.
        final int type = this.getItem(position).getType();
        switch (type) {
            case TYPE_GAP:
                return TYPE_GAP;
            case TYPE_TOTAL:
                return TYPE_TOTAL;
            case TYPE_HEADER:
                return TYPE_HEADER;
            case TYPE_SUBTITLE:
                return TYPE_SUBTITLE;
            case TYPE_TITLE:
                return TYPE_TITLE;
            default:
                return TYPE_NORMAL;
        }
    }

    /**
     * A new row is inflated on every call and rowView is never reused. A normal row whose id is in
     * selectedId is highlighted again, so a selected row keeps its highlight when it scrolls out
     * and back in.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final int type = this.getItemViewType(position);
        final ViewHolder viewHolder = new ViewHolder();
        // The first switch inflates the layout for the row kind and finds its views. The second
        // switch below fills them from the item, so both switches must handle the same kinds.
        switch (type) {
            case TYPE_NORMAL:
                rowView = this.inflater.inflate(R.layout.view_admin_report_item, parent, false);
                viewHolder.customerText = (TextView) rowView.findViewById(R.id.customer_text);
                viewHolder.displaynameText = (TextView) rowView.findViewById(R.id.displayname_text);
                viewHolder.bfText = (TextView) rowView.findViewById(R.id.bf_text);
                viewHolder.wlText = (TextView) rowView.findViewById(R.id.wl_text);
                viewHolder.prText = (TextView) rowView.findViewById(R.id.pr_text);
                viewHolder.totalText = (TextView) rowView.findViewById(R.id.total_text);
                viewHolder.bgView = rowView.findViewById(R.id.background_view);
                break;

            case TYPE_GAP:
                rowView = this.inflater.inflate(R.layout.view_admin_report_gap_item, parent, false);
                viewHolder.bgView = rowView.findViewById(R.id.background_view);
                break;

            case TYPE_TOTAL:
                rowView = this.inflater.inflate(R.layout.view_admin_report_total_item, parent, false);
                viewHolder.customerText = (TextView) rowView.findViewById(R.id.customer_text);
                viewHolder.bfText = (TextView) rowView.findViewById(R.id.bf_text);
                viewHolder.wlText = (TextView) rowView.findViewById(R.id.wl_text);
                viewHolder.prText = (TextView) rowView.findViewById(R.id.pr_text);
                viewHolder.totalText = (TextView) rowView.findViewById(R.id.total_text);
                viewHolder.bgView = rowView.findViewById(R.id.background_view);
                break;

            case TYPE_HEADER:
                rowView = this.inflater.inflate(R.layout.view_admin_report_header_item, parent, false);
                viewHolder.bgView = rowView.findViewById(R.id.background_view);
                break;

            case TYPE_TITLE:
                rowView = this.inflater.inflate(R.layout.view_admin_report_title_item, parent, false);
                viewHolder.customerText = (TextView) rowView.findViewById(R.id.content_text);
                viewHolder.bgView = rowView.findViewById(R.id.background_view);
                break;

            case TYPE_SUBTITLE:
                rowView = this.inflater.inflate(R.layout.view_admin_report_subtitle_item, parent, false);
                viewHolder.customerText = (TextView) rowView.findViewById(R.id.content_text);
                viewHolder.bgView = rowView.findViewById(R.id.background_view);
                break;
        }

        rowView.setTag(viewHolder);
        final AdminReport mReport = this.getItem(position);
        switch (type) {
            case TYPE_TOTAL:
                viewHolder.customerText.setText("Total");
                viewHolder.customerText.setTypeface(this.tahomaBold);

                // Each amount picks its text colour by sign: zero and above share one colour, and
                // anything below zero gets the other.
                if (mReport.getBf() >= 0) {
                    viewHolder.bfText.setTextColor(0xFF333333);
                } else {
                    viewHolder.bfText.setTextColor(0xFFC0392B);
                }

                // "%,.2f" adds grouping separators and two decimals, using the default locale. In
                // an English locale 1234.5 shows as 1,234.50 and -80 shows as -80.00.
                viewHolder.bfText.setText(String.format("%,.2f", mReport.getBf()));
                viewHolder.bfText.setSelected(true);
                viewHolder.bfText.setTypeface(this.tahoma);

                if (mReport.getWl() >= 0) {
                    viewHolder.wlText.setTextColor(0xFF333333);
                } else {
                    viewHolder.wlText.setTextColor(0xFFC0392B);
                }

                viewHolder.wlText.setText(String.format("%,.2f", mReport.getWl()));
                viewHolder.wlText.setSelected(true);
                viewHolder.wlText.setTypeface(this.tahoma);

                if (mReport.getPr() >= 0) {
                    viewHolder.prText.setTextColor(0xFF333333);
                } else {
                    viewHolder.prText.setTextColor(0xFFC0392B);
                }

                viewHolder.prText.setText(String.format("%,.2f", mReport.getPr()));
                viewHolder.prText.setSelected(true);
                viewHolder.prText.setTypeface(this.tahoma);

                if (mReport.getTotal() >= 0) {
                    viewHolder.totalText.setTextColor(0xFF333333);
                } else {
                    viewHolder.totalText.setTextColor(0xFFC0392B);
                }

                viewHolder.totalText.setText(String.format("%,.2f", mReport.getTotal()));
                viewHolder.totalText.setSelected(true);
                // The total column is bold, while the other three amounts use the regular face.
                viewHolder.totalText.setTypeface(this.tahomaBold);
                break;

            case TYPE_SUBTITLE:
                viewHolder.customerText.setText(mReport.getDisplayName());
                break;

            case TYPE_TITLE:
                viewHolder.customerText.setText(mReport.getCurrencyName());
                break;

            // Account rows show the login name in bold above the display name, followed by the
            // same four amounts as a total row.
            case TYPE_NORMAL:
                viewHolder.customerText.setText(mReport.getLoginName());
                viewHolder.customerText.setTypeface(this.tahomaBold);
                viewHolder.customerText.setSelected(true);
                viewHolder.displaynameText.setText(mReport.getDisplayName());
                viewHolder.displaynameText.setSelected(true);

                if (mReport.getBf() >= 0) {
                    viewHolder.bfText.setTextColor(0xFF333333);
                } else {
                    viewHolder.bfText.setTextColor(0xFFC0392B);
                }

                viewHolder.bfText.setText(String.format("%,.2f", mReport.getBf()));
                viewHolder.bfText.setSelected(true);
                viewHolder.bfText.setTypeface(this.tahoma);

                if (mReport.getWl() >= 0) {
                    viewHolder.wlText.setTextColor(0xFF333333);
                } else {
                    viewHolder.wlText.setTextColor(0xFFC0392B);
                }

                viewHolder.wlText.setText(String.format("%,.2f", mReport.getWl()));
                viewHolder.wlText.setSelected(true);
                viewHolder.wlText.setTypeface(this.tahoma);

                if (mReport.getPr() >= 0) {
                    viewHolder.prText.setTextColor(0xFF333333);
                } else {
                    viewHolder.prText.setTextColor(0xFFC0392B);
                }

                viewHolder.prText.setText(String.format("%,.2f", mReport.getPr()));
                viewHolder.prText.setSelected(true);
                viewHolder.prText.setTypeface(this.tahoma);

                if (mReport.getTotal() >= 0) {
                    viewHolder.totalText.setTextColor(0xFF333333);
                } else {
                    viewHolder.totalText.setTextColor(0xFFC0392B);
                }

                viewHolder.totalText.setText(String.format("%,.2f", mReport.getTotal()));
                viewHolder.totalText.setSelected(true);
                viewHolder.totalText.setTypeface(this.tahomaBold);
                break;
        }

        // Only account rows get selection handlers; every other kind has both handlers cleared
        // below.
        if (type == TYPE_NORMAL) {
            // The row is freshly inflated, so an unselected row keeps its layout's background and
            // only a selected one needs recolouring.
            if (this.selectedId.contains(mReport.getAccId())) {
                viewHolder.bgView.setBackgroundColor(0x80E67E22);
            }

            viewHolder.bgView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    // Only the first long press in a session flips the mode and fires
                    // OnMultiSelectionActivated. Later long presses just add rows.
                    if (!AdminReportAdapter.this.isMultiSelected) {
                        AdminReportAdapter.this.isMultiSelected = true;
                        AdminReportAdapter.this.mListener.OnMultiSelectionActivated();
                    }

                    // The contains check keeps each id in the list once, so long-pressing a row
                    // that is already selected only repaints it.
                    if (!AdminReportAdapter.this.selectedId.contains(AdminReportAdapter.this.getItem(position).getAccId()))
                        AdminReportAdapter.this.selectedId.add(AdminReportAdapter.this.getItem(position).getAccId());
                    viewHolder.bgView.setBackgroundColor(0x80E67E22);

                    return true;
                }
            });

            viewHolder.bgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // In multi-select mode a tap toggles the row's id. Outside it, the tap is
                    // passed on as a single selection.
                    if (AdminReportAdapter.this.isMultiSelected) {
                        if (AdminReportAdapter.this.selectedId.contains(AdminReportAdapter.this.getItem(position).getAccId())) {
                            AdminReportAdapter.this.selectedId.remove(AdminReportAdapter.this.getItem(position).getAccId());

                            // Removing the last id ends the mode. For example, with [A1, B2]
                            // selected, tapping both rows leaves an empty list and fires
                            // OnMultiSelectionDeactivated once.
                            if (AdminReportAdapter.this.selectedId.isEmpty()) {
                                AdminReportAdapter.this.isMultiSelected = false;
                                AdminReportAdapter.this.mListener.OnMultiSelectionDeactivated();
                            }

                            viewHolder.bgView.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            AdminReportAdapter.this.selectedId.add(AdminReportAdapter.this.getItem(position).getAccId());
                            viewHolder.bgView.setBackgroundColor(0x80E67E22);
                        }
                    } else {
                        AdminReportAdapter.this.mListener.OnSingleSelection(AdminReportAdapter.this.getItem(position).getAccId());
                    }
                }
            });
        } else {
            viewHolder.bgView.setOnLongClickListener(null);
            viewHolder.bgView.setOnClickListener(null);
        }

        return rowView;
    }

    /**
     * Joins the ids in the order they were selected; for example, [A1, B2] gives "A1,B2".
     */
    public String getSelectedIds() {
        return Joiner.on(",").join(this.selectedId);
    }

    public void setListener(ReportItemListener mListener) {
        this.mListener = mListener;
    }

}
