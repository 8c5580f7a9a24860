package com.elverio.player;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * A controller for the queue panel ties a ListView backed by QueueAdapter to move-up, move-first
 * and remove buttons. List positions sit one below SongQueue indices (row r is queue index r + 1),
 * so the head of the queue is never moved or removed here. Each change edits SongQueue, moves the
 * checked row, refreshes the adapter and calls listener.onQueueChanged. setCallbacks has to be
 * called before any change, because listener is otherwise null.
 */
public class QueuePanel implements View.OnClickListener 
{
	private ListView listView;
	private QueueAdapter adapter;
	
	private Button moveUpButton, moveFirstButton, removeButton;
	
	private PanelInteractionListener callback;
	private QueueActionListener listener;
	
	private View rootView;
	
	public QueuePanel(View rootView)
	{
		this.rootView = rootView;
		listView = rootView.findViewById(R.id.listView);
		adapter = new QueueAdapter();
		
		listView.setAdapter(adapter);
		moveUpButton = rootView.findViewById(R.id.btnMoveUp);
		moveFirstButton = rootView.findViewById(R.id.btnMoveFirst);
		removeButton = rootView.findViewById(R.id.btnRemove);

		moveUpButton.setOnClickListener(this);
		moveFirstButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
	}
	
	private void fireCallback()
    {
        if (callback != null)
        {
            callback.onInteraction();
        }
    }
	
	public void refresh()
	{
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Without this call, listener is null. The queue still changes, but the onQueueChanged call
	 * then throws inside the try and is only printed.
	 */
	public void setCallbacks(PanelInteractionListener callback, QueueActionListener listener)
	{
		this.callback = callback;
		this.listener = listener;
	}
	
	/**
	 * Removes queue index index + 1. If the removed row was the last one, the check moves up a
	 * row; with 3 rows, removing row 2 checks row 1. Otherwise the same row stays checked, and it
	 * now holds the following song.
	 */
	public void removeItem(int index) 
	{
		try
		{
			int listCount = listView.getCount();
			
			if(index > -1 && listView.getCount() > 0)
			{
				SongQueue.getInstance().removeAt(index + 1);
				
				if(index == --listCount)
				{
					listView.setItemChecked(index - 1, true);
					listView.smoothScrollToPosition(index - 1);
				}
				else
				{
					listView.setItemChecked(index, true);
				}
				
				adapter.notifyDataSetChanged();
				listener.onQueueChanged();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Switches only between GONE and VISIBLE. A panel that is INVISIBLE is left unchanged.
	 * Refreshing before checking row 0 makes sure the row reflects the current queue.
	 */
	public void toggleVisibility() 
	{
		if(rootView.getVisibility() == View.GONE)
		{
			rootView.setVisibility(View.VISIBLE);
			
			refresh();
			
			listView.setItemChecked(0, true);
		}
		else if(rootView.getVisibility() == View.VISIBLE)
		{
			rootView.setVisibility(View.GONE);
		}
	}

	/**
	 * Row 0 is already directly behind the head, so index 0 is ignored. moveToSecond(index + 1)
	 * puts the song at queue index 1, which is row 0.
	 */
	public void moveToTop(int index) 
	{
		if(index > 0)
		{
			try
			{
				SongQueue.getInstance().moveToSecond(index + 1);
				listView.setItemChecked(0, true);
				listView.smoothScrollToPosition(0);
				adapter.notifyDataSetChanged();
				listener.onQueueChanged();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * getCheckedItemPosition returns -1 when no row is checked, and the sel > -1 guard skips that
	 * case. The rest matches removeItem.
	 */
	public void removeSelected()
	{
		try
		{
			int listCount = listView.getCount();
			int sel = listView.getCheckedItemPosition();
			
			if(sel > -1 && listView.getCount() > 0)
			{
				SongQueue.getInstance().removeAt(sel + 1);
				
				if(sel == --listCount)
				{
					listView.setItemChecked(sel - 1, true);
					listView.smoothScrollToPosition(sel - 1);
				}
				else
				{
					listView.setItemChecked(sel, true);
				}
				
				adapter.notifyDataSetChanged();
				listener.onQueueChanged();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Swaps queue slots index + 1 and index; for example, row 2 swaps queue indices 3 and 2. The
	 * check follows the song to row index - 1.
	 */
	public void swapWithPrevious(int index)
	{
		if(index > 0)
		{
			try
			{
				SongQueue.getInstance().swapItems(index + 1, index);

				listView.setItemChecked(index - 1, true);
				listView.smoothScrollToPosition(index - 1);
				adapter.notifyDataSetChanged();
				listener.onQueueChanged();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same as moveToTop, but for the checked row.
	 */
	public void moveSelectedToTop()
	{
		try
		{
			int sel = listView.getCheckedItemPosition();
			
			if(sel > 0)
			{
				SongQueue.getInstance().moveToSecond(sel + 1);
				listView.setItemChecked(0, true);
				listView.smoothScrollToPosition(0);
				adapter.notifyDataSetChanged();
				listener.onQueueChanged();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as swapWithPrevious, but for the checked row.
	 */
	public void moveSelectedUp()
	{
		try
		{
			int sel = listView.getCheckedItemPosition();
			
			if(sel > 0)
			{
				SongQueue.getInstance().swapItems(sel + 1, sel);
				
				listView.setItemChecked(sel - 1, true);
				listView.smoothScrollToPosition(sel - 1);
				adapter.notifyDataSetChanged();
				listener.onQueueChanged();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The interaction callback fires even when the checked row is already the first one and
	 * nothing moves.
	 */
	public void selectPrevious() 
	{
		fireCallback();
		
		int sel = listView.getCheckedItemPosition();
		
		if(sel > 0)
		{
			listView.setItemChecked(sel - 1, true);
			listView.setSelection(sel - 1);
		}
	}

	/**
	 * With no row checked, sel is -1, so row 0 becomes checked.
	 */
	public void selectNext() 
	{
		fireCallback();
		
		int sel = listView.getCheckedItemPosition();
		
		if(sel < listView.getCount() - 1)
		{
			listView.setItemChecked(sel + 1, true);
			listView.setSelection(sel + 1);
		}
	}
	
	/**
	 * The interaction callback fires before the button is dispatched, including for clicks that
	 * end up changing nothing.
	 */
	@Override
	public void onClick(View v) 
	{
		fireCallback();
		
		switch(v.getId())
		{
			case R.id.btnMoveUp:
			{
				moveSelectedUp();
				break;
			}
			case R.id.btnMoveFirst:
			{
				moveSelectedToTop();
				break;
			}
			case R.id.btnRemove:
			{
				removeSelected();
				break;
			}
		}
	}
}
