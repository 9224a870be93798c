/*
 * Lists the visible child feeds of one parent feed with a checkbox each and writes each choice
 * straight to the feed table's autodownload column through ModelManager. The checkbox states come
 * from checkList, an id-to-boolean map rebuilt by initCheckList, while the rows come from a cursor
 * loader; after any write both are refreshed. Ticking a child also marks its parent, and at the
 * top level a tick or untick is copied to all children. Two buttons check or uncheck every feed at
 * this level on a background task. Opening a non-leaf row starts a nested screen one level deeper,
 * and returning from pause rebuilds the state.
 */
package com.talvito.news.newzealand;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.newzealand.model.FeedCursorLoader;
import com.talvito.news.newzealand.model.ModelManager;

public class AutoDownloadDetailsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Binds rows itself so it can use checkList for the checkbox and a leaf flag for the arrow.
     */
    private SimpleCursorAdapter adapter;

    /**
     * Keyed by feed id; a missing id reads as false, so feeds not yet loaded show unchecked.
     */
    private SparseBooleanArray checkList;
    private int nameIndex;
    /**
     * Column indexes are looked up from the first non-null cursor only and reused for every later
     * cursor, so the loader's columns must not change order.
     */
    private boolean isIndexMapped = false;
    private int idIndex;
    private int isLeafIndex;
    /**
     * Set in onPause so onResume knows the data may have changed while another screen was shown.
     */
    private boolean paused = false;
    private long parentId;

    /**
     * One listener per bound checkbox; id is the feed id of the row it was bound to.
     */
    private class CheckBoxListener implements View.OnClickListener
    {
        int id;
        @Override
        public void onClick(View v) {
            CheckBox checkbox = (CheckBox) v;
            boolean checked = checkbox.isChecked();
            // Updating the map first keeps the box state right if the row is rebound before the
            // reload finishes.
            checkList.put(id, checked);

            if (checked) //put the item in Auto Download List
            {
                ContentValues values = new ContentValues();
                values.put("autodownload", 1);
                ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { "" + id });

                // Inside a subtree, ticking one child also marks the parent, e.g. ticking feed 12
                // under parent 5 sets autodownload=1 on both 12 and 5.
                if (parentId != -1)
                    ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { "" + parentId });
                else //This node is the top node, we need to set all its children.
                    ModelManager.updateFeed(getActivity(), values, "parentid=?", new String[] { "" + id });
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put("autodownload", 0);
                ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { "" + id });

                // The parent is only cleared when the count ModelManager reports for its
                // auto-download children is zero, so unticking one of two ticked children leaves
                // the parent set.
                if (parentId != -1)
                {
                    int subAuto = ModelManager.countSubAutoDownloadFeed(getContext(), parentId);
                    if (0 == subAuto)
                    {
                        ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { "" + parentId });
                    }
                }
                else //This node is the top node, we need to set all its children.
                {
                    ModelManager.updateFeed(getActivity(), values, "parentid=?", new String[] { "" + id });
                }
            }

            // Restarting the loader re-queries the rows so the list reflects the new column
            // values.
            reloadData(); //display
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The activity always puts this argument, with -1 standing for the top level.
        parentId = getArguments().getLong(AutoDownloadDetailsActivity.PARENT_ID);
        // Must run before the adapter binds rows, because bindView reads checkList.
        initCheckList();

        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.auto_download_details_item,
                null,
                new String[] { "icon", "name", },
                new int[] { R.id.main_icon, R.id.main_text, },
                0)
                {
                    @Override
                    public void bindView(View view, Context context, Cursor cursor)
                    {
                        if (view == null)
                        {
                            view = getActivity().getLayoutInflater().inflate(R.layout.auto_download_details_item, getListView(), false);
                        }

                        String itemText = cursor.getString(nameIndex);
                        TextView textView = (TextView) view.findViewById(R.id.main_text);
                        textView.setText(itemText);


                        int feedId = cursor.getInt(idIndex);
                        int isLeaf = cursor.getInt(isLeafIndex);
                        View arrowImage = view.findViewById(R.id.arrowImage);

                        if (isLeaf == 1)
                            arrowImage.setVisibility(View.INVISIBLE);
                        else
                            arrowImage.setVisibility(View.VISIBLE);


                        // The tick comes from checkList, not from the cursor, so it only changes
                        // after initCheckList or a listener updates the map.
                        boolean isAutoDownload = checkList.get(feedId);
                        CheckBox checkboxView = (CheckBox) view.findViewById(R.id.check);
                        checkboxView.setChecked(isAutoDownload);

                        // Views are recycled, so a new listener is set on every bind to point at
                        // the row's current feed id.
                        CheckBoxListener listener = new CheckBoxListener();
                        listener.id = feedId;
                        checkboxView.setOnClickListener(listener);
                    }
                };

        setListAdapter(adapter);
        getActivity().getSupportLoaderManager().initLoader(0, null, this);

        CheckBox checkAll = (CheckBox)getView().findViewById(R.id.checkBoxCheckAll);
        checkAll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CheckBox checkAll = (CheckBox)getView().findViewById(R.id.checkBoxCheckAll);
                // Clicking would toggle the box; forcing it back to checked makes it behave as an
                // action button, and the uncheck button below is forced back to unchecked the same
                // way.
                checkAll.setChecked(true);
                CheckAllTask task = new CheckAllTask();
                task.execute();
            }
        });

        CheckBox unCheckAll = (CheckBox)getView().findViewById(R.id.checkBoxUncheckAll);
        unCheckAll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CheckBox unCheckAll = (CheckBox)getView().findViewById(R.id.checkBoxUncheckAll);
                unCheckAll.setChecked(false);
                UnCheckAllTask task = new UnCheckAllTask();
                task.execute();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.auto_download_details, null);
        return view;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Rows marked invisible or direct are left out of the list but remain in the table.
        FeedCursorLoader loader = new FeedCursorLoader(getActivity(), "parentid=? AND invisible=? AND direct=?", new String[] { "" + parentId, "0", "0", }); //The data is there, we just won't show it.
        // Loads triggered by content changes are delivered at most once per second.
        loader.setUpdateThrottle(1000);
        return loader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if (!isIndexMapped && cursor != null)
        {
            nameIndex = cursor.getColumnIndex("name");
            idIndex = cursor.getColumnIndex("_id");
            isLeafIndex = cursor.getColumnIndex("leaf");

            isIndexMapped = true;
        }

        adapter.swapCursor(cursor);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }



    private void reloadData()
    {
        getLoaderManager().restartLoader(0, null, this);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Cursor c = (Cursor) adapter.getItem(position);
        // getItem moves the cursor to the clicked position; the checks guard against a closed or
        // out-of-range cursor.
        if (c != null && !c.isClosed() && !c.isAfterLast() && !c.isBeforeFirst())
        {
            boolean isLeaf = c.getInt(isLeafIndex) == 1;
            long feedSourceId = c.getLong(idIndex);

            // Only folders open a deeper level, with the clicked feed as the new parent; clicking
            // a leaf does nothing.
            if (!isLeaf)
            {
                Intent intent = new Intent(getActivity(), AutoDownloadDetailsActivity.class);
                intent.putExtra(AutoDownloadDetailsActivity.PARENT_ID, feedSourceId);
                getActivity().startActivity(intent);
            }
        }
    }


    private void initCheckList()
    {
        // A fresh map drops ids that are no longer children of this parent.
        checkList = new SparseBooleanArray(); //don't forget clean old data.
        // Unlike the loader this query does not filter on direct, so the map may hold ids that
        // never appear as rows.
        Cursor cursor = ModelManager.queryFeed(getActivity(), null, "parentid=? AND invisible=?", new String[] { "" + parentId, "0" }, "position ASC");
        int index = cursor.getColumnIndex("_id");
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(index);

            // One lookup per child, run on the calling thread, which is the UI thread both from
            // onActivityCreated and from the tasks' onPostExecute.
            boolean isAuto = ModelManager.isFeedAutoDownload(getActivity(), id);

            checkList.put(id, isAuto);
        }
        cursor.close();
    }


    private class UnCheckAllTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the UI thread after the writes, so rebuilding the map and
            // restarting the loader here shows the finished state.
            super.onPostExecute(result);

            initCheckList();
            reloadData();
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            ContentValues values = new ContentValues();
            values.put("autodownload", 0);

                    // At the top level the update has no selection and clears every row, invisible
                    // ones included.
                    if (parentId == -1) //top level: unselect every feed.
                        ModelManager.updateFeed(getActivity(), values, null, null);
                    else //unselect all children of this node and the node itself.
                    {
                        ModelManager.updateFeed(getActivity(), values, "parentid=?", new String[] { "" + parentId });
                        ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { "" + parentId }); //unselect the parent
                    }
            return null;
        }

    }

    private class CheckAllTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            initCheckList();
            reloadData();
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            ContentValues values = new ContentValues();
            values.put("autodownload", 1);

            // Unlike unchecking, checking all at the top level only touches visible feeds, so
            // invisible ones keep their value.
            if (parentId == -1) //top level: select every visible feed.
                ModelManager.updateFeed(getActivity(), values, "invisible=?", new String[] { "0" });
            else //select all visible children of this node and the node itself.
            {
                ModelManager.updateFeed(getActivity(), values, "parentid=? AND invisible=?", new String[] { "" + parentId, "0" });
                ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { "" + parentId }); //select the parent as well
            }
            return null;
        }

    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The first resume is skipped because onActivityCreated has just built the state; later
        // resumes rebuild it since a nested screen may have changed the flags.
        if (paused)
        {
            initCheckList();
            reloadData();
            paused = false;
        }

        UIUtils.setKeepScreenOn(getActivity());
    }


    @Override
    public void onPause()
    {
        super.onPause();

        paused = true;
    }
}
