/*
 * Binds each Record from a list to a row showing its start and end times, its client name, and
 * either its comment or an in-progress marker. Timestamps are stored as text in the format shared
 * by StorageService; they are parsed here and reformatted to hours and minutes. Records still
 * marked local get a "not sent" suffix.
 */
package com.galvetix.msoluciona.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvetix.msoluciona.Model.Record;
import com.galvetix.msoluciona.R;
import com.galvetix.msoluciona.Service.StorageService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.ViewHolder> {

    /**
     * The list is used as given, so changes to it show only after the adapter is notified.
     */
    public List<Record> records;
    public SimpleDateFormat timeFormatter;

    public DayAdapter(List<Record> records){
        this.records = records;
        this.timeFormatter = new SimpleDateFormat("HH:mm");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_day, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Record record = this.records.get(position);

        String hoursText = null;

        Date recordStart;
        Date recordComplete;
        boolean recordInProgress = false;

        // Parsing uses the shared "yyyy-MM-dd HH:mm:ss" formatter. A stored entry with time
        // 08:05:00 becomes "08:05", and with an exit at 13:30:00 the text becomes "08:05 - 13:30".
        try {
            recordStart = StorageService.sharedService().dateFormatter.parse(record.entry);
            hoursText = this.timeFormatter.format(recordStart);

            // An empty exit string marks a record that has been opened but not closed; exit must
            // not be null or this throws.
            if (!record.exit.isEmpty()) {
                recordComplete = StorageService.sharedService().dateFormatter.parse(record.exit);
                hoursText += " - " + this.timeFormatter.format(recordComplete);
            } else {
                recordInProgress = true;
            }

        } catch (ParseException parseException) {
            // A timestamp that cannot be parsed is shown with the in-progress styling instead of
            // failing the bind.
            recordInProgress = true;
        }

        if (record.isLocal) {
            hoursText += " (No enviado)";
        }

        holder.hours.setText(hoursText);
        holder.client.setText(record.client_name);

        // In-progress rows always show the "En progreso" label in place of the comment. Finished
        // rows hide the comment view when the comment is empty, so the row collapses.
        if (recordInProgress) {
            holder.hours.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.caldroid_light_red));
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText("En progreso");
        } else {
            holder.hours.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));

            if (record.comment.isEmpty()) {
                holder.comment.setVisibility(View.GONE);
            } else {
                holder.comment.setVisibility(View.VISIBLE);
                holder.comment.setText(record.comment);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.records.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView hours, client, comment;

        public ViewHolder(View itemView) {
            super(itemView);

            hours = itemView.findViewById(R.id.hours_tv);
            client = itemView.findViewById(R.id.client_tv);
            comment = itemView.findViewById(R.id.comment_tv);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }

    }
}
