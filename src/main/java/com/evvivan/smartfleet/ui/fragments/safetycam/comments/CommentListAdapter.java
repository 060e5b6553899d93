/*
 * Backs a RecyclerView of VideoComment items, followed by one load-more row when more pages exist.
 * When the current user taps edit on their own comment, that comment is moved to index 0 and
 * highlighted, and its original index is kept in movedPosition until resetPendingMove puts it
 * back. removeComment maps positions through that temporary move. User actions reach the
 * CommentActionListener, and the owner pushes new data back through setComments, setHasMore and
 * resetLoadingState.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.comments;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;

import java.util.List;

public class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int COMMENT_VIEW_TYPE_LOAD_MORE = 1;
	private static final int COMMENT_VIEW_TYPE_NORMAL = 2;
	private final CommentActionListener listener;
	/**
	 * setComments stores the caller's list reference, and the edit move and removeComment change
	 * that same list in place.
	 */
	private List comments;
	/**
	 * While true, the comment being edited sits at index 0 and movedPosition holds the index it
	 * came from; movedPosition is -1 when nothing is moved.
	 */
	private boolean movePending;
	private int movedPosition = -1;
	private boolean hasMore = false;
	/**
	 * Set when the load-more row is tapped and cleared only by setComments or resetLoadingState;
	 * it blocks repeat load requests and switches the footer to its progress view.
	 */
	private boolean loadingMore;

	public CommentListAdapter(CommentActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// An empty or unset list shows no rows at all, not even the load-more row.
		if (comments == null || comments.isEmpty()) {
			return 0;
		}
		// The load-more row, when present, takes the index equal to comments.size().
		return hasMore ? comments.size() + 1 : comments.size();
	}

	@Override
	public int getItemViewType(int position) {
		if (comments != null && !comments.isEmpty()) {
			if (position == comments.size() && hasMore) {
				return COMMENT_VIEW_TYPE_LOAD_MORE;
			} else {
				return COMMENT_VIEW_TYPE_NORMAL;
			}
		}
		return COMMENT_VIEW_TYPE_NORMAL;
	}

	public void resetPendingMove() {
		if (movePending && movedPosition > -1) {
			// This undoes the edit move: if the comment came from index 3, removing index 0 shifts
			// the rows that were at 1 to 3 back to 0 to 2, and reinserting at 3 restores the old
			// order.
			comments.add(movedPosition, comments.remove(0));
			notifyItemMoved(0, movedPosition);
			movePending = false;
			// Rebinds the restored cell so its highlight is replaced by the normal white
			// background.
			notifyItemChanged(movedPosition);
		}
		movePending = false;
		movedPosition = -1;
	}

	public VideoComment removeComment(int position) {
		// Any pending edit move is undone before the removal, and the position is mapped back to
		// the restored order.
		if (movePending && movedPosition > -1) {
			if (position == 0) {
				position = movedPosition;
			} else if (position <= movedPosition) {
				position = position - 1;
			}
		}
		resetPendingMove();
		// The mapped position must refer to a comment, not to the load-more row.
		VideoComment comment = (VideoComment) comments.remove(position);
		notifyItemRemoved(position);
		return comment;
	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof CommentViewHolder) {
			final VideoComment comment = (VideoComment) comments.get(position);
			final CommentViewHolder commentHolder = (CommentViewHolder) holder;

			CommentFormatter.tintDrawable(commentHolder.userPic.getBackground(),
					CommentFormatter.colorForName(comment.userName, 40, 40));
			commentHolder.userPic.setText(CommentFormatter.initials(comment.userName));
			commentHolder.usernameText.setText(comment.userName);

			// Only the current user's comments get edit and delete; the click listeners are
			// cleared here because recycled holders would otherwise keep callbacks from a comment
			// bound earlier.
			if (!comment.userId.equals(UserManager.getCurrentUser().userId)) {
				commentHolder.editButton.setVisibility(View.GONE);
				commentHolder.deleteButton.setVisibility(View.GONE);
				commentHolder.editButton.setOnClickListener(null);
				commentHolder.deleteButton.setOnClickListener(null);
				commentHolder.itemView.setOnClickListener(null);
			} else {
				commentHolder.editButton.setVisibility(View.VISIBLE);
				commentHolder.deleteButton.setVisibility(View.VISIBLE);
				if (listener != null) {
					commentHolder.editButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping edit on the comment already moved to the top cancels the
							// edit instead of starting a second one.
							if (movePending && commentHolder.getBindingAdapterPosition() == 0) {
								resetPendingMove();
								listener.onEditCancel(commentHolder.getBindingAdapterPosition());
							} else {
								// Any earlier move is undone first, so at most one comment is ever
								// out of place; the listener gets the comment's index before it is
								// moved to the top.
								resetPendingMove();
								movedPosition = commentHolder.getBindingAdapterPosition();
								listener.onEditStart(movedPosition, comment);
								movePending = true;
								comments.add(0, comments.remove(movedPosition));
								notifyItemMoved(movedPosition, 0);
								notifyItemChanged(0);
							}
						}
					});
					commentHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// This reports the displayed position, which removeComment can take
							// directly because it maps positions through any pending move.
							listener.onDeleteComment(commentHolder.getBindingAdapterPosition(), comment);
						}
					});
					commentHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping anywhere on the highlighted cell also cancels the pending
							// edit.
							if (commentHolder.getBindingAdapterPosition() == 0 && movePending) {
								resetPendingMove();
								listener.onEditCancel(commentHolder.getBindingAdapterPosition());
							}
						}
					});
				}
			}

			String time = CommentFormatter.relativeTime(comment.commentedAt);
			// A non-null lastModifiedAt marks the comment as edited, and the edited suffix is
			// appended to the time text.
			if (comment.lastModifiedAt != null) {
				time += BaseApplication.getAppContext().getString(R.string.sc_comment_edited);
			}
			commentHolder.timeText.setText(time);
			commentHolder.commentText.setText(comment.comment);

			// The background is set in both branches because holders are recycled, so a cell that
			// was highlighted must be set back to white.
			if (movePending && position == 0) {
				commentHolder.itemView.setBackgroundColor(Color.parseColor("#5596e3"));
			} else {
				commentHolder.itemView.setBackgroundColor(Color.WHITE);
			}
		} else if (holder instanceof LoadMoreViewHolder) {
			if (loadingMore) {
				((LoadMoreViewHolder) holder).loadMoreText.setVisibility(View.GONE);
				((LoadMoreViewHolder) holder).loadMoreProgress.setVisibility(View.VISIBLE);
			} else {
				((LoadMoreViewHolder) holder).loadMoreText.setVisibility(View.VISIBLE);
				((LoadMoreViewHolder) holder).loadMoreProgress.setVisibility(View.GONE);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag check stops a second onLoadMore while a load is running; the
					// progress view is shown at once, without waiting for a rebind.
					if (listener != null && !loadingMore) {
						loadingMore = true;
						((LoadMoreViewHolder) holder).loadMoreText.setVisibility(View.GONE);
						((LoadMoreViewHolder) holder).loadMoreProgress.setVisibility(View.VISIBLE);
						listener.onLoadMore();
					}
				}
			});
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// getItemViewType picks the footer layout only for the extra row past the last comment;
		// every other row gets a comment cell.
		if (viewType == COMMENT_VIEW_TYPE_LOAD_MORE) {
			View itemView =
					LayoutInflater.from(parent.getContext()).inflate(R.layout.sc_comment_load_more, parent, false);
			return new LoadMoreViewHolder(itemView);
		}
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sc_comment_list_cell, parent, false);
		return new CommentViewHolder(itemView);
	}

	public void resetLoadingState() {
		loadingMore = false;
		// Rebinds every row, so the footer goes back from its progress view to its text.
		notifyDataSetChanged();
	}

	public void setComments(List comments) {
		// The pending move is undone against the old list first, because movedPosition only has
		// meaning for that list.
		resetPendingMove();
		this.comments = comments;
		loadingMore = false;
		notifyDataSetChanged();
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		notifyDataSetChanged();
	}

	/**
	 * The indices passed to these callbacks are displayed adapter positions, and onEditStart gets
	 * the comment's index from before it is moved to the top.
	 */
	public interface CommentActionListener {

		void onLoadMore();

		void onDeleteComment(int index, VideoComment comment);

		void onEditStart(int commentIndex, VideoComment comment);

		void onEditCancel(int commentIndex);
	}

	public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

		private final TextView loadMoreText;
		private final View loadMoreProgress;

		public LoadMoreViewHolder(@NonNull View itemView) {
			super(itemView);
			loadMoreText = itemView.findViewById(R.id.video_comment_load_more);
			loadMoreProgress = itemView.findViewById(R.id.video_comment_load_more_progress);
		}
	}

	public static class CommentViewHolder extends RecyclerView.ViewHolder {

		private final TextView userPic;
		private final TextView usernameText;
		private final TextView timeText;
		private final TextView commentText;
		private final View editButton;
		private final View deleteButton;

		public CommentViewHolder(@NonNull View itemView) {
			super(itemView);
			userPic = itemView.findViewById(R.id.video_comment_cell_user_pic);
			deleteButton = itemView.findViewById(R.id.video_comment_cell_delete);
			editButton = itemView.findViewById(R.id.video_comment_cell_edit);
			usernameText = itemView.findViewById(R.id.video_comment_cell_username);
			timeText = itemView.findViewById(R.id.video_comment_cell_time);
			commentText = itemView.findViewById(R.id.video_comment_cell_comment);
		}
	}
}
