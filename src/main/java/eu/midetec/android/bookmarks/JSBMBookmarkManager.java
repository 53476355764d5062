/*
 * Keeps an in-memory list of bookmarks and handles adding, renaming and removing them, asking for
 * a name through a dialog when a Context is given. Duplicate checks and removal rely on
 * JSBMBookmark.equals, where a shared name or a shared point is enough. Changes confirmed in a
 * dialog are reported through the registered update listener. The add path without a context and
 * both removals call no listener, so callers refresh on their own.
 */
package eu.midetec.android.bookmarks;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import eu.midetec.android.R;
import eu.midetec.engine.localization.JSLocalizer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;

public class JSBMBookmarkManager {

	private ArrayList<JSBMBookmark> bookmarks = new ArrayList<>();
	/**
	 * Invoked from the dialog confirm handlers, so register it with
	 * setBookmarkManagerUpdateListener before any dialog is confirmed.
	 */
	private BookmarkManagerUpdateListener listener;


	/**
	 * Linear scan that calls equals on each stored bookmark, so a match on the name alone or the
	 * point alone returns true.
	 */
	public boolean checkBookmarkExists(JSBMBookmark bm) {
		Iterator<JSBMBookmark> it = bookmarks.iterator();
		while (it.hasNext()) {
			JSBMBookmark o = it.next();
			if (o.equals(bm)) return true;
		}

		return false;
	}


	/**
	 * With a context, OK only means "not a duplicate": it is returned as soon as the dialog is
	 * shown. The bookmark joins the list only when the user presses the positive button, and
	 * cancelling leaves the list unchanged. Without a context the bookmark is added at once and
	 * the listener is not called.
	 */
	public int addBookmark(final JSBMBookmark bm, @Nullable Context context) {

		// Check duplicate
		if (checkBookmarkExists(bm)) return EC_AddBookmark.DUPLICATE;

		if (context != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.JSDialog);
			dialog.setTitle(JSLocalizer.L("bookmarkmanager_editName")).setCancelable(false);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.bookmark_add_dialog, null);
			dialog.setView(dialogLayout);

			final EditText editNameBookmark = (EditText) dialogLayout.findViewById(R.id.bookmark_name_edit);
			// The field is filled with the current name, so confirming without edits keeps that
			// name.
			editNameBookmark.setText(bm.getName());
			dialogLayout.findViewById(R.id.bookmark_name_clear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editNameBookmark.setText("");
				}
			});
			dialog.setNegativeButton(JSLocalizer.L("routemanager_saveRouteCancelDialog"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			}).setPositiveButton(JSLocalizer.L("routemanager_saveRouteOkDialog"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The duplicate check above used the name the bookmark had before this edit.
					bm.setName(editNameBookmark.getText().toString());
					bookmarks.add(bm);
					listener.update();
				}
			});

			dialog.show();

		} else {
			bookmarks.add(bm);
		}

		return EC_AddBookmark.OK;
	}


	/**
	 * Shows the same dialog as addBookmark for the entry at this list position. The index is read
	 * again when the user confirms, so the list should not change order while the dialog is open.
	 * Without a context the method does nothing.
	 */
	public void editNameBookmark(final int index, @Nullable Context context) {
		if (context != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.JSDialog);
			dialog.setTitle(JSLocalizer.L("bookmarkmanager_editName")).setCancelable(false);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.bookmark_add_dialog, null);
			dialog.setView(dialogLayout);

			final EditText editNameBookmark = (EditText) dialogLayout.findViewById(R.id.bookmark_name_edit);
			editNameBookmark.setText(bookmarks.get(index).getName());
			dialogLayout.findViewById(R.id.bookmark_name_clear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editNameBookmark.setText("");
				}
			});
			dialog.setNegativeButton(JSLocalizer.L("routemanager_saveRouteCancelDialog"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			}).setPositiveButton(JSLocalizer.L("routemanager_saveRouteOkDialog"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					bookmarks.get(index).setName(editNameBookmark.getText().toString());
					listener.update();
				}
			});

			dialog.show();

		}
	}


	/**
	 * Removes every stored bookmark equal to bm, so one call can drop several entries that share
	 * its name or point. Removing through the iterator keeps the loop valid while it deletes.
	 */
	public void removeBookmark(JSBMBookmark bm) {
		Iterator<JSBMBookmark> it = bookmarks.iterator();
		while (it.hasNext()) {
			JSBMBookmark o = it.next();
			if (o.equals(bm)) {
				it.remove();
			}
		}
	}


	/**
	 * Looks the entry up by position, then removes by equality, so other entries that match it are
	 * removed too. An index out of range throws from ArrayList.get.
	 */
	public void removeBookmark(int index) {
		removeBookmark(bookmarks.get(index));
	}


	/**
	 * Returns the live list, not a copy, so changes made through it bypass the listener.
	 */
	public ArrayList<JSBMBookmark> getBookmarks() {
		return bookmarks;
	}


	public void setBookmarkManagerUpdateListener(BookmarkManagerUpdateListener listener) {
		this.listener = listener;
	}



	public interface BookmarkManagerUpdateListener {
		public void update();
	}


	/**
	 * Source-only int constants for addBookmark's result, so lint can check that callers compare
	 * against OK (0) or DUPLICATE (2).
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({EC_AddBookmark.OK, EC_AddBookmark.DUPLICATE})
	public @interface EC_AddBookmark {
		int OK = 0;
		int DUPLICATE = 2;
	}
}
