/*
 * Shows the feed sources whose parentid equals parentFeedId in a reorderable list, and lets the
 * user hide, show, edit, delete or open each one, or open its child feeds. A FeedCursorLoader,
 * keyed by parentFeedId, fills a cursor-backed RecyclerView adapter. Every database change ends
 * with reloadData, which restarts that loader. onResume also restarts it, so edits made in other
 * activities appear when the user comes back. A drag is drawn row by row while it lasts, and the
 * new order is written to the feeds table only once, when the drag ends in clearView.
 */
package com.talvito.news.newzealand;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvito.news.newzealand.db.InternalDatabaseHelper;
import com.talvito.news.newzealand.model.FeedCursorLoader;
import com.talvito.news.newzealand.model.ModelManager;

/**
 * Implements the loader callbacks itself, so each cursor the loader delivers goes straight into
 * the adapter.
 */
public class EditFeedSourceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Bundle key under which onSaveInstanceState stores currentLayoutManagerType.
     */
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    private EditFeedSourceAdapter adapter;
    private LayoutManagerType currentLayoutManagerType;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Serves as the parentid filter of the query and, cast to int, as the loader id. It stays -1
     * when the fragment has no arguments.
     */
    private long parentFeedId = -1;
    /**
     * Passed on as the FeedPath extra to the details activity.
     */
    private String path;
    private String siteName;
    private enum LayoutManagerType
    {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Supports dragging only, with swiping turned off. While a row is dragged only the views move;
     * the database is updated once, when the drag is released.
     */
    ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback()
    {
        // Adapter index where the current drag began, or -1 when no drag is in progress; dragTo
        // holds the latest index the row passed over.
        private int dragFrom = -1;
        private int dragTo = -1;

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            // onMove fires at each step of one drag, so only the first source is kept. Dragging
            // row 2 to row 5 gives the calls 2→3, 3→4 and 4→5, which leave dragFrom at 2 and
            // dragTo at 5.
            if(dragFrom == -1)
            {
                dragFrom =  fromPos;
            }
            dragTo = toPos;
            // Moves only the views; the cursor keeps its old order, so later lookups by index
            // still read the rows as they were before the drag.
            adapter.notifyItemMoved(fromPos, toPos);
            return true;// true if moved, false otherwise
        }

        // Because the cursor was not reordered during the drag, index to still points at the row
        // that sat there originally. In the 2→5 example this reads the id and stored position of
        // row 2 and of the row first at index 5.
        private void reallyMoved(final int from, final int to)
        {
            final long movingId = adapter.getItemId(from);
            final int movingPosition = adapter.getItemPosition(from);

            final long targetId = adapter.getItemId(to);
            final int targetPosition = adapter.getItemPosition(to);
            moveFeedItem(movingId, movingPosition, targetId, targetPosition);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            // clearView runs when the drag is released. A drag that ends back on its start
            // (dragFrom equal to dragTo) writes nothing. Both fields are then reset so the next
            // drag starts fresh.
            if(dragFrom != -1 && dragTo != -1 && dragFrom != dragTo)
            {
                reallyMoved(dragFrom, dragTo);
            }
            dragFrom = dragTo = -1;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            // Allows all four directions and sets no swipe flags.
            int dragFlags = makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
            return dragFlags;
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            // A long press does not start a drag; only touching the move handle bound in
            // onBindViewHolder does.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            return false;
        }
    };

    public EditFeedSourceFragment()
    {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The inflated layout root is the RecyclerView itself, and it is returned as the
        // fragment's view.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.edit_feed_source_fragment, container, false);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Rows appear only after onLoadFinished hands the adapter a cursor; until then
        // getItemCount returns 0.
        adapter = new EditFeedSourceAdapter();
        recyclerView.setAdapter(adapter);

        // Kept in a field so each row's move handle can call startDrag on it.
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments parentFeedId stays -1 and siteName stays null, so the loader filters
        // on parentid -1.
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            parentFeedId = getArguments().getLong(EditFeedSourceActivity.PARENT_FEED_ID, -1);
            siteName = getArguments().getString("com.talvito.news.newzealand.FeedItemActivity.SiteName");
        }

        setHasOptionsMenu(true);
        // Runs in onCreate, before onCreateView has created the adapter; onLoadFinished writes to
        // the adapter, so it depends on the loader not delivering before the view exists.
        initData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feed_edit, menu);

        //hide reload and import_opml if it's in sub feed
        if(getActivity().getIntent().getLongExtra(EditFeedSourceActivity.PARENT_FEED_ID, -1) != -1)
        {
            menu.removeItem(R.id.menu_reload);
            menu.removeItem(R.id.menu_import_opml);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();
        switch(id)
        {
            case R.id.menu_new:
                {
                    Intent intent = new Intent(getActivity(), EditFeedSourceDetailsActivity.class);
                    intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, parentFeedId);
                    intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.SiteName", siteName);
                    intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.FeedPath", path);
                    getActivity().startActivity(intent);
                }
                break;

            case R.id.menu_import_opml:
                {
                    importOpml();
                }
                break;

            case R.id.menu_reload:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the dialog closes only through Yes or No. Only Yes leads
                    // to restoreDefaultSources.
                    builder.setMessage(R.string.confirm_restore).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            dialog.dismiss();
                            restoreDefaultSources();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case android.R.id.home:
                getActivity().finish();
                break;

            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    private void restoreDefaultSources()
    {
        // Relaunches the app's own launcher activity with CLEAR_TOP. The two extras ask
        // MainActivity to restore the default sources and to force-delete custom ones, so this
        // fragment does no database work for the restore.
        Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.RESTORE_DEFAULT_SOURCE, true);
        intent.putExtra(MainActivity.RESTORE_FORCE_DELETE_CUSTOM_SOURCES, true);
        getActivity().startActivity(intent);
    }

    private void importOpml()
    {
        Intent intent = new Intent(getActivity(), ImportOpmlActivity.class);
        // The OPML import is told which parent feed to import under.
        intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, parentFeedId);
        getActivity().startActivity(intent);
    }

    private  void initData()
    {
        {
            // initLoader reuses a loader that already exists under this id and creates one only if
            // none does.
            getActivity().getSupportLoaderManager().initLoader((int) parentFeedId, null, this);
        }
    }

    private void reloadData()
    {
        try
        {
            // restartLoader drops any data already loaded and queries again. Exceptions from the
            // restart are caught and ignored, so callers go on either way.
            getActivity().getSupportLoaderManager().restartLoader((int) parentFeedId, null, this);
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The enum is stored as a Serializable under KEY_LAYOUT_MANAGER.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, currentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        FeedCursorLoader loader;
        // The activity's LoaderManager can hold other loaders, so any id other than this
        // fragment's gets null.
        if (id != (int) parentFeedId)
        {
            // Isn't our Loader and we can't deal with it.
            loader = null;
        }
        else
        {
            // Now create and return a CursorLoader that will take care of creating a Cursor for the data being displayed.
            final String selectionClause = "parentid=?";
            // The id becomes the single bound argument of the selection, e.g. parentFeedId 12
            // gives "parentid=?" with "12".
            final String[] selectionArgs = {"" + parentFeedId};
            loader = new FeedCursorLoader(getActivity(), selectionClause, selectionArgs);
            // With this throttle, a burst of content changes produces at most one new cursor about
            // every 500 ms.
            loader.setUpdateThrottle(500);
        }
        return loader;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        reloadData();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor does not close the cursor it replaces.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // changeCursor closes the cursor the adapter held and leaves it with none, so the list
        // shows zero rows.
        adapter.changeCursor(null);
    }

    /**
     * Shows a progress dialog, deletes on a background thread, then dismisses the dialog and
     * reloads on the UI thread.
     */
    private void deleteItem(final long feedId)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            AlertDialog dialog = null;

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                // The dialog may already be gone, for example after the activity was torn down, so
                // a failing dismiss is ignored and the reload still runs.
                if(dialog != null && dialog.isShowing())
                {
                    try
                    {
                        dialog.dismiss();
                    }
                    catch(Exception e)
                    {
                    }
                }
                reloadData();
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                dialog = UIUtils.createProgressDialog(getContext(), R.string.deleting);
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // Rows whose parentid is the feed go first, then the feed row itself, so the
                // feed's direct children are removed along with it.
                ModelManager.deleteFeed(getActivity(), "parentid=?", new String[]{"" + feedId});
                ModelManager.deleteFeed(getActivity(), "_id=?", new String[]{"" + feedId});
                return null;
            }
        };
        task.execute();
    }

    /**
     * Writes the given value to the invisible column unchanged, on the calling thread, then
     * reloads the list.
     */
    private void setItemVisible(final long feedId, int visible)
    {
        ContentValues values = new ContentValues();
        values.put("invisible", visible);
        ModelManager.updateFeed(getActivity(), values, "_id=?", new String[]{"" + feedId});
        reloadData();
    }

    /**
     * Works on the stored position column values, not on adapter indices. Moving position 2 to
     * position 5 shifts rows at positions 3..5 of the same parent down to 2..4, then sets the
     * moved row to 5. Moving 5 to 2 shifts 2..4 up to 3..5, then sets the moved row to 2.
     */
    private void moveFeedItem(final long movingId, final int movingPostion, final long targetId, final int targetPosition)
    {
        // When both rows have the same id there is nothing to reorder, so nothing is written.
        boolean holdUp = (movingId != targetId);

        if(holdUp)
        {
            String whereClause = null;
            String newPostionClause;

            if(movingPostion < targetPosition)
            {
                // The bound on the moving row's side is strict, so the shift leaves the moving row
                // alone; its new value comes from the separate update that follows.
                whereClause = "position > " + movingPostion + " AND position <= " + targetPosition + " AND parentid=" + parentFeedId;
                newPostionClause = "(position - 1)";
            }
            else
            {
                whereClause = "position >= " + targetPosition + " AND position < " + movingPostion + " AND parentid=" + parentFeedId;
                newPostionClause = "(position + 1)";
            }

            String query = "UPDATE feeds" +
                    " SET position=" + newPostionClause +
                    " WHERE " + whereClause;

            InternalDatabaseHelper dbHelper = InternalDatabaseHelper.getInstance(getActivity());
            SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
            // The shift runs as raw SQL on the helper's writable database, while the moved row's
            // update goes through ModelManager.
            dbWrite.execSQL(query);

            //update the position of the clicked item
            ContentValues values = new ContentValues();
            values.put("position", targetPosition);
            ModelManager.updateFeed(getActivity(), values, "_id=?", new String[]{"" + movingId});
            reloadData();
        }
    }

    /**
     * Every row button carries its feed id in the tagItemId tag. A view without that tag is
     * ignored. onClick does not use the boolean that doAction returns.
     */
    private abstract class FeedButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Object tag = v.getTag(R.id.tagItemId);
            if(tag != null)
            {
                // The tag holds the boxed long set in onBindViewHolder; the cast unboxes it.
                long feedId = (long)tag;
                doAction(feedId, v);
            }
        }

        public abstract boolean doAction(final long feedId, View v);
    }

    private class ShowHideButtonListener extends FeedButtonListener
    {
        @Override
        public boolean doAction(final long feedId, View v)
        {
            Object tag = v.getTag(R.id.tagFeedVisible);
            if(tag != null)
            {
                int currentVisible = (int)tag;
                // Toggles the flag: 0 becomes 1, and any other value becomes 0.
                final int newVisible = (currentVisible == 0) ? 1 : 0;
                setItemVisible(feedId, newVisible);
            }
            return false;
        }
    }

    private class EditButtonListener extends FeedButtonListener
    {
        @Override
        public boolean doAction(final long feedId, View v)
        {
            Intent intent = new Intent(getActivity(), EditFeedSourceDetailsActivity.class);
            intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, parentFeedId);
            intent.putExtra(EditFeedSourceDetailsActivity.ITEM_ID, feedId);
            intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.FeedPath", path);

            getActivity().startActivity(intent);
            return false;
        }
    }

    private class EditDetailFeedListener extends FeedButtonListener
    {
        @Override
        public boolean doAction(final long feedId, View v)
        {
            // Opens this same screen one level down, with the tapped feed as the new parent; its
            // name becomes the SiteName extra when tagged.
            Intent intent = new Intent(getActivity(), EditFeedSourceActivity.class);
            intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, feedId);
            Object tag = v.getTag(R.id.tagFeedName);
            if (tag != null)
            {
                intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.SiteName", (String) tag);
            }
            getActivity().startActivity(intent);
            return true;
        }
    }

    private class DeleteButtonListener extends FeedButtonListener
    {
        @Override
        public boolean doAction(final long feedId, View v)
        {
            String name = null;
            Object tag = v.getTag(R.id.tagFeedName);
            if(tag != null)
            {
                name = (String) tag;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.app_name);

            // Counts the children on the UI thread before building the dialog, so the message can
            // say how much would be deleted along with the feed.
            final int childCount = ModelManager.countSubFeedSourcesByParentId(getActivity(), feedId);
            if(childCount == 0)
            {
                alert.setMessage(getString(R.string.confirm_delete, name));
            }
            else
            {
                String category = "";
                // Chooses the singular or plural word, e.g. 1 gives R.string.category and 3 gives
                // R.string.categories.
                if (childCount == 1)
                {
                    category = getString(R.string.category);
                }
                else
                {
                    category = getString(R.string.categories);
                }
                String message = getString(R.string.confirm_delete_not_empty, name, childCount, category);
                alert.setMessage(message);
            }

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Yes runs deleteItem, which removes the feed together with its children.
                    deleteItem(feedId);
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            alert.create().show();
            return false;
        }
    }

    private class EditFeedSourceAdapter extends RecyclerView.Adapter<EditFeedSourceAdapter.ViewHolder>
    {
        /**
         * One instance of each listener serves all rows, because each click reads its row's data
         * from the tags on the clicked view.
         */
        private ShowHideButtonListener showHideButtonListener = new ShowHideButtonListener();
        private EditButtonListener editButtonListener = new EditButtonListener();
        private DeleteButtonListener deleteButtonListener = new DeleteButtonListener();
        private EditDetailFeedListener editDetailFeedListener = new EditDetailFeedListener();

        // Boolean indicating whether the Cursor is valid for requests.
        private boolean cursorValid;
        private boolean boundIndex; // Whether we've correctly bound to the projection indices yet or not
        // Cached projection indices
        private int nameIndex;
        private int idIndex;
        private int defaultIndex;
        private int invisibleIndex;
        private int positionIndex;
        private int leafIndex;
        /**
         * The cursor now shown; it is null before the first load and after a reset.
         */
        private Cursor cursor;

        @Override
        public long getItemId(int position)
        {
            // Returns 0 when there is no valid cursor or the index is out of range. It also moves
            // the shared cursor, so the cursor's position cannot be relied on after this call.
            if (cursorValid && cursor != null && cursor.moveToPosition(position))
            {
                return cursor.getLong(idIndex);
            }
            else
            {
                return 0;
            }
        }

        /**
         * Returns the row's stored position column, which moveFeedItem needs, not the adapter
         * index. It returns 0 in the same cases getItemId does.
         */
        public int getItemPosition(int position)
        {
            if (cursorValid && cursor != null && cursor.moveToPosition(position))
            {
                return cursor.getInt(positionIndex);
            }
            else
            {
                return 0;
            }
        }

        // Stable ids are always enabled, whatever value is requested
        @Override
        public void setHasStableIds(boolean hasStableIds)
        {
            super.setHasStableIds(true);
        }

        @Override
        public EditFeedSourceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_feed_source_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {

            // getItemCount reports 0 while the cursor is invalid, so binding normally happens only
            // with a valid cursor. These checks throw rather than show stale data.
            if (!cursorValid)
            {
                throw new IllegalStateException("Cursor is not valid yet for reading");
            }

            if (!cursor.moveToPosition(position))
            {
                throw new IllegalStateException("Could not move the cursor to the position " + position);
            }

            View view = holder.getView();
            final long id = cursor.getLong(idIndex);

            ImageView buttonShowHide = (ImageView)view.findViewById(R.id.buttonShowHide);
            final int currentVisible = cursor.getInt(invisibleIndex);
            // An invisible value of 0 shows the ic_show icon; any other value shows ic_hide.
            if(currentVisible == 0)
            {
                buttonShowHide.setImageResource(R.drawable.ic_show);
            }
            else
            {
                buttonShowHide.setImageResource(R.drawable.ic_hide);
            }

            buttonShowHide.setTag(R.id.tagItemId, id);
            // The listener needs both the id and the current flag in order to write the toggled
            // value.
            buttonShowHide.setTag(R.id.tagFeedVisible, currentVisible);
            buttonShowHide.setOnClickListener(showHideButtonListener);

            // Rows with defaultsource 1 cannot be edited or deleted here. Visibility is set in
            // both branches because holders are recycled, so a row must not keep the state of the
            // feed it showed before.
            boolean isDefault = cursor.getInt(defaultIndex) == 1;
            View buttonEdit = view.findViewById(R.id.buttonEdit);
            if(!isDefault)
            {
                buttonEdit.setVisibility(View.VISIBLE);
                buttonEdit.setTag(R.id.tagItemId, id);
                buttonEdit.setOnClickListener(editButtonListener);
            }
            else
            {
                buttonEdit.setVisibility(View.GONE);
            }

            final String fName = cursor.getString(nameIndex);
            View buttonDelete = view.findViewById(R.id.buttonDelete);
            if(!isDefault)
            {
                buttonDelete.setVisibility(View.VISIBLE);
                buttonDelete.setTag(R.id.tagItemId, id);
                buttonDelete.setTag(R.id.tagFeedName, fName);
                buttonDelete.setOnClickListener(deleteButtonListener);
            }
            else
            {
                buttonDelete.setVisibility(View.GONE);
            }

            TextView nameTextView = (TextView) view.findViewById(R.id.textFeedName);
            nameTextView.setText(fName);
            // Only rows whose leaf column is 0 get a tap that opens their child feeds. Other rows
            // clear the listener so a recycled view does not keep an old one.
            if(cursor.getInt(leafIndex) == 0)
            {
                nameTextView.setTag(R.id.tagItemId, id);
                nameTextView.setTag(R.id.tagFeedName, fName);
                nameTextView.setOnClickListener(editDetailFeedListener);
            }
            else
            {
                nameTextView.setOnClickListener(null);
            }

            View buttonMove = view.findViewById(R.id.buttonMove);
            // A new listener is set on each bind. It starts the drag as soon as the finger goes
            // down, and returns false so the touch event is not consumed.
            buttonMove.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if(MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN)
                    {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount()
        {
            int count = 0;
            if (cursorValid && cursor != null)
            {
                count = cursor.getCount();
            }
            return count;
        }

        /**
         * Listens to changes in our request data.
         */
        private DataSetObserver dataSetObserver = new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                // A requery or content change on the cursor makes it readable again and redraws
                // all rows.
                cursorValid = true;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated()
            {
                super.onInvalidated();
                // An invalidated cursor makes getItemCount return 0 until onChanged or a new
                // cursor arrives.
                cursorValid = false;
                notifyDataSetChanged();
            }
        };

        /**
         * Swaps the Cursor for this adapter without closing it.
         */
        public Cursor swapCursor(Cursor cursor)
        {
            final Cursor oldCursor = this.cursor;
            // Returning null for the same cursor means changeCursor will not close a cursor that
            // is still in use.
            if (cursor == this.cursor)
            {
                return null; // Already done
            }
            else if (oldCursor != null)
            {
                // Remove our observer from the old Cursor
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }

            this.cursor = cursor;

            if (cursor != null)
            {
                // Column indices are looked up only from the first non-null cursor, so later
                // cursors are read with the same indices.
                if (!boundIndex)
                {
                    boundIndex = true;
                    // getColumnIndexOrThrow throws if _id is missing; the getColumnIndex calls
                    // below return -1 for any missing column.
                    idIndex = cursor.getColumnIndexOrThrow("_id");
                    nameIndex = cursor.getColumnIndex("name");
                    idIndex = cursor.getColumnIndex("_id");
                    defaultIndex = cursor.getColumnIndex("defaultsource");
                    invisibleIndex = cursor.getColumnIndex("invisible");
                    positionIndex = cursor.getColumnIndex("position");
                    leafIndex = cursor.getColumnIndex("leaf");
                }

                // Attach our observer to the new Cursor
                cursor.registerDataSetObserver(dataSetObserver);
                // The new cursor can be read at once; the observer then tracks later changes and
                // invalidation.
                cursorValid = true;
                notifyDataSetChanged();
            }
            else
            {
                // With no cursor, getItemCount drops to 0 and the list empties.
                idIndex = -1;
                cursorValid = false;
                notifyDataSetChanged(); //There is no notifyDataSetInvalidated() in RecyclerView.Adapter
            }

            // The old cursor goes back to the caller, which decides whether to close it.
            return oldCursor;
        }

        /**
         * Swaps the adapter's Cursor and closes the Cursor returned by swapCursor.
         */
        public void changeCursor(Cursor cursor)
        {
            // Used by onLoaderReset, where the cursor being released should be closed.
            Cursor old = swapCursor(cursor);
            if (old != null)
            {
                old.close();
            }
        }

        public Cursor getCursor()
        {
            return cursor;
        }

        /**
         * Keeps the row's root view; onBindViewHolder looks up the child views from it on every
         * bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            private View view;

            public ViewHolder(View itemView)
            {
                super(itemView);
                view = itemView;
            }

            public View getView()
            {
                return view;
            }
        }
    }
}
