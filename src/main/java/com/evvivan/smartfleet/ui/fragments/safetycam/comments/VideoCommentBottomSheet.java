/*
 * A bottom-sheet dialog that lists the comments of one video, named by the locationStoreId
 * argument, and lets the user add, edit, delete and page through them. Each add, edit or delete
 * enqueues a network task; on success it refetches from page 0 with size (page + 1) * pageSize, so
 * every loaded page is reloaded in one request. Fetched comments gather in loadedComments, whose
 * copy is sorted newest first and given to the adapter. fetchGeneration makes only the newest
 * fetch reply take effect. Loaded comments, the draft and the count live in fields, so they
 * outlive a recreated view.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.comments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.comments.AddVideoCommentCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.comments.DeleteVideoCommentCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.comments.EditVideoCommentCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.comments.FetchVideoCommentsCommTask;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Receives delete, edit, cancel and load-more callbacks from the adapter, and save clicks from the
 * save button.
 */
public class VideoCommentBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener, CommentListAdapter.CommentActionListener {

    /**
     * Zero-based index of the last page loaded; a reload asks for (page + 1) * pageSize comments,
     * e.g. page 2 gives 30.
     */
    private int page;

    private final int pageSize = 10;

    /**
     * Shared instance handed out by getInstance, guarded by LOCK.
     */
    private static VideoCommentBottomSheet instance;

    private static final Object LOCK = new Object();

    /**
     * Limit shown by the remaining-character counter.
     */
    private static final int MAX_CHARACTERS = 250;

    /**
     * Host callbacks: the sheet was shown, the sheet was dismissed, and the server total changed,
     * which may be null.
     */
    public interface Listener {
        void onSheetShown();
        void onDismiss();
        void onTotalCountChanged(Integer count);
    }

    private View loadingContainer;
    private TextView loadingMessage, headerCount, emptyMessage, charCount;
    private RecyclerView commentList;
    private CommentListAdapter adapter;
    private Listener listener;
    private EditText commentEditText;
    private AppCompatImageView saveButton;
    private FetchVideoCommentsCommTask fetchTask;
    /**
     * Raised by every fetch; each callback keeps the value it was created with and acts only if it
     * is still current.
     */
    private int fetchGeneration;

    private String locationStoreId;
    private boolean isRequestedVideo;
    private VideoComment editingComment;
    /**
     * -1 when no edit is in progress; save takes the edit path only when editingComment is set and
     * this is 0 or more.
     */
    private int editingPosition;
    /**
     * Text held across view destruction and put back into the input in onViewCreated.
     */
    private String draftText = null;
    /**
     * Total from the last successful fetch; null when the server gave none.
     */
    private Integer totalCount;
    /**
     * Keyed by commentId and locationStoreId, so one entry per comment, however often pages
     * overlap.
     */
    private final HashSet loadedComments = new HashSet<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments must be set before the fragment is created; getArguments() returning null
        // would throw here.
        locationStoreId = getArguments().getString("VIDEO_LOCATION_STORE_ID");
        isRequestedVideo = getArguments().getBoolean("IS_REQUESTED_VIDEO");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sc_comment_bottomsheet, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sheet setup waits for show time, when the dialog's internal sheet view can be found.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                configureBottomSheet((BottomSheetDialog) dialog);
                if (listener != null) {
                    listener.onSheetShown();
                }
            }
        });
        return dialog;
    }

    /**
     * Sizes the sheet to 90% of the screen with a peek of 63%, e.g. a 2000 px screen gives 1800 px
     * height and 1260 px peek. It also gives a transparent background, 4 dp side margins, and lets
     * the user swipe it away.
     */
    private void configureBottomSheet(BottomSheetDialog dialog) {
        View bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);
        // Without the internal view the sheet keeps its default look and size.
        if (bottomSheetInternal == null) return;
        bottomSheetInternal.setBackgroundColor(Color.TRANSPARENT);
        // The cast relies on the sheet's parent being a CoordinatorLayout.
        ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheetInternal.getLayoutParams();
        int sideMargin = UiUtils.dpToPx(4);
        params.setMargins(sideMargin, 0, sideMargin, 0);
        bottomSheetInternal.setLayoutParams(params);
        // Opens at the peek height rather than fully expanded.
        BottomSheetBehavior.from(bottomSheetInternal).setState(BottomSheetBehavior.STATE_COLLAPSED);
        ViewGroup.LayoutParams layoutParams = bottomSheetInternal.getLayoutParams();
        int windowHeight = getSheetHeight();
        layoutParams.height = windowHeight;
        int peek = (int) (0.63F * getScreenHeight());
        bottomSheetInternal.setLayoutParams(layoutParams);
        BottomSheetBehavior.from(bottomSheetInternal).setFitToContents(false);
        BottomSheetBehavior.from(bottomSheetInternal).setPeekHeight(peek);
        BottomSheetBehavior.from(bottomSheetInternal).setHideable(true);
    }

    private int getSheetHeight() {
        // Multiplies before dividing to keep integer precision, e.g. 1999 * 90 / 100 = 1799.
        return getScreenHeight() * 90 / 100;
    }

    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) requireContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Asks for confirmation, then deletes the comment on the server. On success it drops the
     * comment locally and reloads every loaded page.
     */
    @Override
    public void onDeleteComment(int position, VideoComment item) {
        hideKeyboard();
        AppNavigator.getInstance().showConfirmDialog(R.string.confirm, R.string.sc_comment_delete_confirm_msg, R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Any edit in progress is ended, since it may be the comment being deleted.
                onEditCancel(editingPosition);
                if (!NetworkUtils.isNetworkAvailable()) {
                    AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.no_network_msg, R.string.ok, null);
                    return;
                }
                loadingContainer.setVisibility(View.VISIBLE);
                loadingMessage.setText(R.string.sc_comment_deleting);
                DeleteVideoCommentCommTask task = new DeleteVideoCommentCommTask(item.commentId, locationStoreId, new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: { // success
                                // Uses the position captured when delete was tapped; removing the
                                // returned comment from the set stops the rebuild from bringing it
                                // back.
                                VideoComment videoComment = adapter.removeComment(position);
                                loadedComments.remove(videoComment);
                                // One request reloads all loaded pages, e.g. page 1 asks for 20;
                                // the fetch callback hides the loading overlay.
                                fetchComments(0, (page + 1) * pageSize, false);
                                break;
                            }
                            case 0: { // failure
                                loadingContainer.setVisibility(View.GONE);
                                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.sc_comment_delete_error, R.string.ok, null);
                                break;
                            }
                        }
                    }
                });
                CommunicationService.getInstance().enqueue(task);
            }
        }, R.string.no, null, false);
    }

    @Override
    public void onEditStart(int position, VideoComment item) {
        commentList.smoothScrollToPosition(0);
        editingComment = item;
        editingPosition = position;
        // Because the text equals the original, afterTextChanged leaves save disabled until the
        // user changes it.
        commentEditText.setText(item.comment);
        try {
            if (commentEditText.requestFocus()) {
                ((InputMethodManager) commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
                // Places the cursor after the existing text.
                commentEditText.setSelection(item.comment.length());
            }
        } catch (Exception ignored){}
    }

    @Override
    public void onEditCancel(int position) {
        // Text is cleared only during an edit, so a new-comment draft survives calls made with no
        // edit in progress.
        if (editingComment != null && editingPosition != -1) {
            commentEditText.setText(null);
        }
        editingComment = null;
        editingPosition = -1;
        hideKeyboard();
    }

    @Override
    public void onLoadMore() {
        // Raises page first and fetches only that page; a failed load-more lowers page again in
        // the fetch callback.
        fetchComments(++page, pageSize, true);
        commentList.smoothScrollBy(0, UiUtils.dpToPx(20));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_comment_header_save) {
            hideKeyboard();
            if (!NetworkUtils.isNetworkAvailable()) {
                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.no_network_msg, R.string.ok, null);
                return;
            }
            loadingContainer.setVisibility(View.VISIBLE);
            loadingMessage.setText(R.string.sc_comment_saving);

            // An active edit sends an edit request; otherwise the text is posted as a new comment.
            if (editingComment != null && editingPosition >= 0) {
                // Captured so the reply updates the comment and text that were sent, even if the
                // field or edit state changes before it arrives.
                final VideoComment edited = editingComment;
                final String editedText = commentEditText.getText().toString();
                EditVideoCommentCommTask task = new EditVideoCommentCommTask(editingComment.commentId, commentEditText.getText().toString(),
                        locationStoreId, isRequestedVideo, new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The draft is dropped on any edit reply, success or failure.
                        draftText = null;
                        switch (msg.what) {
                            case 1: { // success
                                // Updates the local comment with the sent text, the current time
                                // and the current user before the refetch.
                                edited.comment = editedText;
                                edited.lastModifiedAt = System.currentTimeMillis();
                                edited.lastModifiedBy = UserManager.getCurrentUser().userId;
                                adapter.resetPendingMove();
                                onEditCancel(editingPosition);
                                fetchComments(0, (page + 1) * pageSize, false);
                                break;
                            }
                            case 0: { // failure
                                loadingContainer.setVisibility(View.GONE);
                                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.sc_comment_save_error, R.string.ok, null);
                                break;
                            }
                        }
                    }
                });
                CommunicationService.getInstance().enqueue(task);
            } else {
                // Kept so the text can be restored if the view is rebuilt before the reply
                // arrives.
                draftText = commentEditText.getText().toString();
                AddVideoCommentCommTask task = new AddVideoCommentCommTask(locationStoreId, commentEditText.getText().toString(),
                        System.currentTimeMillis(), isRequestedVideo, new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: { // success
                                draftText = null;
                                commentEditText.setText(null);
                                // When the loaded pages are full, page grows so the reload also
                                // has room for the new comment. E.g. page 0 with 10 loaded becomes
                                // page 1 and fetches 20; with 7 loaded it stays at 10.
                                if (loadedComments.size() >= (page + 1) * pageSize) {
                                    page++;
                                }
                                fetchComments(0, (page + 1) * pageSize, false);
                                break;
                            }
                            case 0: { // failure
                                loadingContainer.setVisibility(View.GONE);
                                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.sc_comment_save_error, R.string.ok, null);
                                break;
                            }
                        }
                    }
                });
                CommunicationService.getInstance().enqueue(task);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingContainer = view.findViewById(R.id.video_comment_loading_container);
        loadingMessage = view.findViewById(R.id.video_comment_loading_message);
        headerCount = view.findViewById(R.id.video_comment_header_count);
        emptyMessage = view.findViewById(R.id.video_comment_empty_msg);
        commentList = view.findViewById(R.id.video_comment_listview);
        TextView currentUserPicture = view.findViewById(R.id.video_comment_current_user_pic);
        saveButton = view.findViewById(R.id.video_comment_header_save);
        charCount = view.findViewById(R.id.video_comment_char_count);

        commentEditText = view.findViewById(R.id.video_comment_edittext);
        // While a finger is down, the parent may not intercept touches, so the text box scrolls
        // instead of the sheet dragging. ACTION_UP gives control back, and returning false lets
        // the EditText handle the touch.
        commentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK drops the pointer-index bits so only the action type is compared.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharCount(MAX_CHARACTERS - s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only for non-blank text that, during an edit, differs from the
                // original comment.
                if (s != null && !Utils.isBlankString(s.toString()) && (editingComment == null || !s.toString().equals(editingComment.comment))) {
                    saveButton.setColorFilter(ContextCompat.getColor(BaseApplication.getAppContext(),
                            R.color.color_accent), android.graphics.PorterDuff.Mode.MULTIPLY);
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setColorFilter(ContextCompat.getColor(BaseApplication.getAppContext(),
                            R.color.divider_color), android.graphics.PorterDuff.Mode.MULTIPLY);
                    saveButton.setEnabled(false);
                }
            }
        });
        // Runs after the watcher is attached, so a restored draft also updates the save button
        // state.
        commentEditText.setText(draftText);
        if (commentEditText.getText() == null) {
            updateCharCount(MAX_CHARACTERS);
        } else {
            updateCharCount(MAX_CHARACTERS - commentEditText.getText().length());
        }

        loadingContainer.setVisibility(View.GONE);
        saveButton.setOnClickListener(this);
        CommentFormatter.tintDrawable(currentUserPicture.getBackground(),
                CommentFormatter.colorForName(UserManager.getCurrentUser().getName(), 40, 40));
        currentUserPicture.setText(CommentFormatter.initials(UserManager.getCurrentUser().getName()));
        commentList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CommentListAdapter(this);
        commentList.setAdapter(adapter);
        // Shows the count kept from an earlier fetch; null or zero leaves the header blank.
        if (totalCount != null && totalCount > 0) {
            headerCount.setText(String.valueOf(totalCount));
        } else {
            headerCount.setText(null);
        }

        // Comments kept from before the view was rebuilt are shown at once, newest first, without
        // the loading overlay; the fetch below still refreshes them.
        if (!loadedComments.isEmpty()) {
            ArrayList<VideoComment> commentList = new ArrayList<>(loadedComments);
            Collections.sort(commentList, new Comparator<VideoComment>() {
                @Override
                public int compare(VideoComment o1, VideoComment o2) {
                    return Long.compare(o2.commentedAt, o1.commentedAt);
                }
            });
            adapter.setComments(commentList);
            loadingContainer.setVisibility(View.GONE);
        } else {
            loadingContainer.setVisibility(View.VISIBLE);
        }
        // Reloads every page loaded so far in one request.
        fetchComments(0, (page + 1) * pageSize, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        adapter.resetPendingMove();
        // Ends any edit, so a reopened sheet starts with no comment being edited.
        onEditCancel(editingPosition);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Saves the typed text for onViewCreated to put back.
        draftText = commentEditText.getText() == null ? null : commentEditText.getText().toString();
        super.onDestroyView();
    }

    /**
     * fetchTask always holds the latest request. Only its callback acts, reading the results from
     * that field; the reply to an earlier request is ignored.
     */
    private void fetchComments(final int page, int pageSize, final boolean loadMore) {
        // Must run before the callback is made, because the callback keeps the generation current
        // at its creation.
        fetchGeneration++;
        fetchTask = new FetchVideoCommentsCommTask(locationStoreId, page, pageSize, createFetchCallback(page, loadMore));
        CommunicationService.getInstance().enqueue(fetchTask);
    }

    private CommunicationHandler createFetchCallback(final int page, final boolean loadMore) {
        return new CommunicationHandler() {
            // Captured once, when the handler is created in fetchComments.
            private final int generation = fetchGeneration;

            @Override
            public void handleMessage(Message msg) {
                // A reply from an older fetch is dropped, so fetchTask here is always the task for
                // this reply.
                if (generation != fetchGeneration) {
                    return;
                }
                switch (msg.what) {
                    case 1: { // success
                        List<VideoComment> list = fetchTask.getCommentList();
                        totalCount = fetchTask.getTotalCommentCount();
                        // With no total from the server, the header is cleared only while the list
                        // is empty, so a known count is kept otherwise.
                        if (totalCount != null) {
                            if (totalCount == 0) {
                                headerCount.setText(null);
                            } else {
                                headerCount.setText(String.valueOf(totalCount));
                            }
                            if (listener != null) {
                                listener.onTotalCountChanged(totalCount);
                            }
                        } else if (adapter.getItemCount() == 0) {
                            headerCount.setText(null);
                            if (listener != null) {
                                listener.onTotalCountChanged(totalCount);
                            }
                        }
                        adapter.resetLoadingState();
                        // An empty result with nothing loaded shows the empty message; with
                        // comments already loaded it means there are no more pages.
                        if (list == null || list.isEmpty()) {
                            if (loadedComments.isEmpty()) {
                                emptyMessage.setVisibility(View.VISIBLE);
                                adapter.setComments(null);
                            } else {
                                emptyMessage.setVisibility(View.GONE);
                                adapter.setHasMore(false);
                            }
                            loadingContainer.setVisibility(View.GONE);
                            return;
                        }
                        // A page-0 reload replaces the whole set, so comments deleted elsewhere
                        // disappear.
                        if (page == 0) {
                            loadedComments.clear();
                        }
                        if (loadedComments.isEmpty()) {
                            loadedComments.addAll(fetchTask.getCommentList());
                        } else {
                            for (VideoComment item : list) {
                                // HashSet.add keeps an existing equal element, so the old copy is
                                // removed first to let the fetched one replace it.
                                loadedComments.remove(item);
                                loadedComments.add(item);
                            }
                        }
                        ArrayList<VideoComment> newList = new ArrayList<>(loadedComments);
                        Collections.sort(newList, new Comparator<VideoComment>() {
                            @Override
                            public int compare(VideoComment o1, VideoComment o2) {
                                return Long.compare(o2.commentedAt, o1.commentedAt);
                            }
                        });
                        adapter.setComments(newList);
                        // Here page is the field and pageSize is the field of 10. E.g. page 1 with
                        // 20 loaded and total 25 offers more; total 20, or only 15 loaded, does
                        // not.
                        if (loadedComments.size() >= (VideoCommentBottomSheet.this.page + 1) * pageSize
                                && (totalCount == null || loadedComments.size() != totalCount)) {
                            adapter.setHasMore(true);
                        } else {
                            adapter.setHasMore(false);
                        }
                        loadingContainer.setVisibility(View.GONE);
                        break;
                    }
                    case 0: { // failure
                        if (loadMore) {
                            // Undoes the page increase from onLoadMore, so a retry asks for the
                            // same page.
                            VideoCommentBottomSheet.this.page--;
                        }
                        loadingContainer.setVisibility(View.GONE);
                        // Keeps load-more available so the user can retry.
                        adapter.setHasMore(true);
                        adapter.resetLoadingState();
                        AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.sc_comment_fetch_error, R.string.ok, null);
                        break;
                    }
                }
            }
        };
    }


    private void updateCharCount(int charLeft) {
        // The count turns red at 30 or fewer left, e.g. 220 typed characters leave 30.
        if (charLeft <= 30) {
            charCount.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.btn_color_ripple_red));
        } else {
            charCount.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark));
        }
        charCount.setText(String.valueOf(charLeft));
    }


    private void hideKeyboard() {
        // Failures while hiding the keyboard are ignored.
        try {
            ((InputMethodManager) (commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)))
                    .hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates the instance on first call and returns that same object until releaseInstance clears
     * it.
     */
    public static VideoCommentBottomSheet getInstance() {
        synchronized (LOCK) {
            if (VideoCommentBottomSheet.instance == null) {
                VideoCommentBottomSheet.instance = new VideoCommentBottomSheet();
            }
            return VideoCommentBottomSheet.instance;
        }
    }

    /**
     * Clears the shared instance, so the next getInstance builds a fresh sheet.
     */
    public void releaseInstance() {
        synchronized (LOCK) {
            VideoCommentBottomSheet.instance = null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
