/*
 * List screen that shows one row per cursor row, putting the "title" column into
 * R.layout.recycler_row rows. The inner adapter holds the cursor given to swapCursor. Its row and
 * Share listeners move that cursor to the tapped row and pass it to the screen's RssItemCallbacks
 * methods when the screen implements those interfaces; otherwise taps are ignored.
 */
package com.mivorio.dev22397.app273762;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A list screen over a cursor's rows (their "title"). Tapping a row opens it and the row's Share
 * button shares it, through RssItemCallbacks where the screen implements them.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    /**
     * Created with the activity and kept across swaps; only its cursor changes.
     */
    private final RowAdapter adapter = new RowAdapter();

    @Override
    protected void setContentView() {
        setContentView(R.layout.recycler_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Shows these rows; the cursor stays its owner's (the loader's) to close. */
    public void swapCursor(Cursor cursor) {
        // The previous cursor is not closed here, and null empties the list.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Cursor cursor;

        @Override
        public int getItemCount() {
            // No cursor yet counts as an empty list.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the list
                    // is changing; moveToPosition(-1) then returns false and the tap is dropped.
                    int position = holder.getAdapterPosition();
                    if (MivorioRecyclerActivity.this instanceof RssItemCallbacks.OnItemOpenListener && cursor.moveToPosition(position)) {
                        ((RssItemCallbacks.OnItemOpenListener) MivorioRecyclerActivity.this).onItemOpen(cursor, position);
                    }
                }
            });
            row.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (MivorioRecyclerActivity.this instanceof RssItemCallbacks.OnItemShareListener && cursor.moveToPosition(position)) {
                        ((RssItemCallbacks.OnItemShareListener) MivorioRecyclerActivity.this).onItemShare(cursor, position);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding and the tap listeners share one cursor, so each moves it to its own row
            // before reading; a cursor without a "title" column makes getColumnIndexOrThrow throw.
            cursor.moveToPosition(position);
            ((TextView) holder.itemView.findViewById(R.id.title))
                    .setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
    }
}
