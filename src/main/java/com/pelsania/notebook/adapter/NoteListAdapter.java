/*
 * Binds a list of NoteInfo records to RecyclerView rows built from note_list_item, showing title,
 * content and creation time, plus that time split into month and day labels. The owner passes the
 * list through setmNoteInfoList and a listener through setOnItemClickListener. Each bind wires a
 * tap on the row to onItemClick and a tap on the more icon to onMore, both with the row's current
 * adapter position. Rows whose note_is_top is 1 show the pinned marker and bold text.
 */
package com.pelsania.notebook.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsania.notebook.R;
import com.pelsania.notebook.entity.NoteInfo;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.MyHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until a list is supplied.
     */
    List<NoteInfo> mNoteInfoList = new ArrayList<>();

    /**
     * Keeps the caller's list object itself, not a copy, and redraws every row. Later edits to
     * that list show only after another notify call.
     */
    public void setmNoteInfoList(List<NoteInfo> mNoteInfoList){
        this.mNoteInfoList = mNoteInfoList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the item layout's params are resolved against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_list_item,parent,false);
        return new MyHolder(itemView);
    }

    /*
    * 通过holder给子项滚动区域赋值
    * */
    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        NoteInfo noteInfo = mNoteInfoList.get(position);

        holder.tv_note_create_time.setText(noteInfo.getNote_create_time());
        holder.tv_note_content.setText(noteInfo.getNote_content());
        holder.tv_note_title.setText(noteInfo.getNote_title());

        // The create time must hold at least two dashes, or parts[2] throws. For a value shaped
        // yyyy-MM-dd or yyyy-MM-dd HH:mm, parts[1] is MM and parts[2] is dd.
        String[] parts = noteInfo.getNote_create_time().split("[- ]");
        String month = parts[1];  // 月份
        String day = parts[2];    // 日期

        // tv_date gets the month and tv_month gets a slash plus the day, so a time shaped
        // yyyy-MM-dd HH:mm shows as MM then /dd.
        holder.tv_date.setText(month);
        holder.tv_month.setText("/" + day);
        // Both branches set visibility and typeface because holders are recycled. Without this, a
        // row bound after a pinned one would keep its marker and bold text.
        if(noteInfo.getNote_is_top() == 1){
            holder.iv_not_top.setVisibility(View.VISIBLE);
            Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            holder.tv_note_title.setTypeface(boldTypeface);
            holder.tv_note_content.setTypeface(boldTypeface);
        } else {
            holder.iv_not_top.setVisibility(View.GONE);
            Typeface normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            holder.tv_note_title.setTypeface(normalTypeface);
            holder.tv_note_content.setTypeface(normalTypeface);
        }


        // Every bind replaces this listener, so a recycled holder reports whichever record now
        // sits at its position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickListener != null){
                    // The position is read at click time, not bind time, so it follows moves since
                    // binding; NO_POSITION means the row is no longer in the data.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(pos,mNoteInfoList.get(pos));
                    }
                }
            }
        });

        // onMore gets the position read at click time, paired with the NoteInfo captured when this
        // row was bound.
        holder.iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickListener != null){
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onMore(pos, noteInfo);
                    }
                }
            }
        });
    }


    /*
    * 获取列表内容数量
    * */
    @Override
    public int getItemCount() {
        return mNoteInfoList.size();
    }

    /**
     * Looks up the row's child views once per inflated view, so later binds reuse them without
     * calling findViewById again.
     */
    static class MyHolder extends RecyclerView.ViewHolder {

        TextView tv_note_title;
        TextView tv_note_content;
        TextView tv_note_create_time;
        ImageView iv_more;
        ImageView iv_not_top;

        TextView tv_date;
        TextView tv_month;

        public MyHolder(@NonNull View itemView) {
            super(itemView);

            tv_note_title = itemView.findViewById(R.id.tv_note_title);
            tv_note_content = itemView.findViewById(R.id.tv_note_content);
            tv_note_create_time = itemView.findViewById(R.id.tv_note_create_time);
            iv_more = itemView.findViewById(R.id.iv_more);
            iv_not_top = itemView.findViewById(R.id.iv_not_top);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_month = itemView.findViewById(R.id.tv_month);
        }

    }


    /**
     * onItemClick fires for a tap on the row itself, and onMore for a tap on its more icon.
     */
    public interface onItemClickListener{
        void onItemClick(int position,NoteInfo noteInfo);
        void onMore(int position,NoteInfo noteInfo);
    }

    /**
     * Stays null until set; while null, both click handlers do nothing.
     */
    private onItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(onItemClickListener listener){
        mOnItemClickListener = listener;
    }
}
