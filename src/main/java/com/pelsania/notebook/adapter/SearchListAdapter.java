/*
 * Binds NoteInfo records to rows of search_list_item, showing title, content and creation time,
 * plus that time's month and day as separate labels. The list arrives through setmNoteInfoList. A
 * tap on any row reports its current position and record to the listener given to
 * setOnItemClickListener.
 */
package com.pelsania.notebook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsania.notebook.R;
import com.pelsania.notebook.entity.NoteInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.MyHolder> {

    /**
     * Starts empty, so no rows show until setmNoteInfoList is called.
     */
    List<NoteInfo> mNoteInfoList = new ArrayList<>();

    /**
     * Holds the caller's list reference as given and redraws all rows, so the list must not change
     * later without a notify call.
     */
    public void setmNoteInfoList(List<NoteInfo> mNoteInfoList){
        this.mNoteInfoList = mNoteInfoList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_list_item,parent,false);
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

        // The create time must hold at least two dashes, or parts[2] throws. For yyyy-MM-dd or
        // yyyy-MM-dd HH:mm, month is MM and day is dd.
        String[] parts = noteInfo.getNote_create_time().split("[- ]");
        String month = parts[1];  // 月份
        String day = parts[2];    // 日期

        // The month goes to tv_date and a slash plus the day goes to tv_month, so yyyy-MM-dd reads
        // as MM then /dd.
        holder.tv_date.setText(month);
        holder.tv_month.setText("/" + day);

        // Rebinding replaces this listener, so a recycled row always reports the record at its
        // position when tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickListener != null){
                    // The position is read at click time so it follows moves since binding;
                    // NO_POSITION means the row is no longer in the data.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(pos,mNoteInfoList.get(pos));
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
     * Holds the same text lookups as the note list holder, without the more and pinned icons.
     */
    static class MyHolder extends RecyclerView.ViewHolder {

        TextView tv_note_title;
        TextView tv_note_content;
        TextView tv_note_create_time;

        TextView tv_date;
        TextView tv_month;

        public MyHolder(@NonNull View itemView) {
            super(itemView);

            tv_note_title = itemView.findViewById(R.id.tv_note_title);
            tv_note_content = itemView.findViewById(R.id.tv_note_content);
            tv_note_create_time = itemView.findViewById(R.id.tv_note_create_time);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_month = itemView.findViewById(R.id.tv_month);
        }

    }


    public interface onItemClickListener{
        void onItemClick(int position, NoteInfo noteInfo);
    }

    /**
     * Stays null until set; taps are ignored while it is null.
     */
    private onItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(onItemClickListener listener){
        mOnItemClickListener = listener;
    }
}
