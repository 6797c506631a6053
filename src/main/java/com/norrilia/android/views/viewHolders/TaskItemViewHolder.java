/*
 * Binds one task to a checklist row and routes its clicks and selection states. onBindViewHolder
 * reads the task at a position from the adapter and sets the row's visibility, size, text,
 * indentation, avatar and state icons, giving the dashboard fragment a reduced row. onClick,
 * onItemSelected and onItemClear, together with setActivated and setSelectable from the
 * multi-selection base, change the same views. They share isInverse to know whether the
 * highlighted background is on. Most handlers work through adapter.main, which holds the click
 * cursor, the multi selector and the command dispatcher.
 */
package com.norrilia.android.views.viewHolders;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.fragments.DashboardFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.dnd.ItemTouchHelperViewHolder;
import com.norrilia.android.views.multi.MultiSelector;
import com.norrilia.android.views.multi.SwappingHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import junit.framework.Assert;

public class TaskItemViewHolder extends SwappingHolder implements BaseViewHolder, ItemTouchHelperViewHolder,

        View.OnClickListener {

    public LinearLayout view;

    public LinearLayout row;

    public ImageView level;

    public TextView text;

    public AppCompatCheckBox check;

    public TextView notes;

    public ImageView importantIcon;

    public ImageView attachmentIcon;

    public ImageView reminderIcon;

    public SimpleDraweeView avatarIcon;

    public TextView avatarText;

    public ImageButton menu;

    public ImageView playIcon;

    /**
     * Adapter-side position that adapter.getPosition derives from the bound position; onClick
     * checks it against the subtask count.
     */
    public int pos;

    public ChecklistBaseAdapter adapter;

    /**
     * True while the highlighted background is applied; lets a bind skip repainting when the state
     * already matches.
     */
    private boolean isInverse = false;

    /**
     * Screen density, used to turn the indentation step into pixels.
     */
    float scale;

    public TaskItemViewHolder(ChecklistBaseAdapter adapter, View rowView, MultiSelector multiSelector) {
        super(rowView, multiSelector);
        scale = adapter.context.getResources().getDisplayMetrics().density;
        Assert.assertNotNull(adapter);
        this.adapter = adapter;

        view = (LinearLayout) rowView;
        row = (LinearLayout) rowView.findViewById(R.id.row);
        level = (ImageView) rowView.findViewById(R.id.level);
        text = (TextView) rowView.findViewById(R.id.title);
        check = (AppCompatCheckBox) rowView.findViewById(R.id.check);
        notes = (TextView) rowView.findViewById(R.id.notes);
        importantIcon = (ImageView) rowView.findViewById(R.id.important);
        attachmentIcon = (ImageView) rowView.findViewById(R.id.attachmentIcon);
        reminderIcon = (ImageView) rowView.findViewById(R.id.reminderIcon);
        avatarIcon = (SimpleDraweeView) rowView.findViewById(R.id.avatarIcon);
        avatarText = (TextView) rowView.findViewById(R.id.avatarText);
        menu = (ImageButton) rowView.findViewById(R.id.menu);
        playIcon = (ImageView) rowView.findViewById(R.id.playIcon);

        // The row and its children share this listener; onClick tells them apart by view id.
        view.setOnClickListener(this);
        text.setOnClickListener(this);
        check.setOnClickListener(this);
        notes.setOnClickListener(this);
        importantIcon.setOnClickListener(this);
        attachmentIcon.setOnClickListener(this);
        reminderIcon.setOnClickListener(this);
        avatarIcon.setOnClickListener(this);
        avatarText.setOnClickListener(this);
        menu.setOnClickListener(this);

        // Only on API 21 is the checkbox tinted by hand, using the theme number from Globals.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            final Integer theme = Globals.getThemeNumber(adapter.context);
            //null means default or custom themes that are handled by the framework
            if (theme == null) {
                check.setSupportButtonTintList(ContextCompat.getColorStateList(adapter.main.context, R.color.checkbox));
            } else {
                int result;
                // Themes 2 to 6 have their own checkbox color; any other number uses the default
                // one.
                switch (theme) {
                    case 2:
                        result = R.color.checkbox2;
                        break;
                    case 3:
                        result = R.color.checkbox3;
                        break;
                    case 4:
                        result = R.color.checkbox4;
                        break;
                    case 5:
                        result = R.color.checkbox5;
                        break;
                    case 6:
                        result = R.color.checkbox6;
                        break;
                    default:
                        result = R.color.checkbox;
                        break;
                }
                check.setSupportButtonTintList(ContextCompat.getColorStateList(adapter.main.context, result));
            }
        }
    }

    @Override
    public void onItemSelected() {
        // Selection switches to the colorDivider color; onItemClear restores the background
        // attribute color.
        isInverse = true;
        changeBackgroundTo(getInverseBackground());
    }

    @Override
    public void onItemClear() {
        isInverse = false;
        changeBackgroundTo(getBackground());
    }

    @Override
    public void setActivated(boolean isActivated) {
        // Activation changes the background only while the multi selector is in selectable mode;
        // otherwise the call is ignored.
        if (adapter.main.mMultiSelector.isSelectable()) {
            if (isActivated) {
                onItemSelected();
            } else {
                onItemClear();
            }
        }
    }

    private int getInverseBackground() {
        final TypedValue typedValue = new TypedValue();
        final TypedArray a = adapter.context.obtainStyledAttributes(
                typedValue.data, new int[]{R.attr.colorDivider});
        // Index 0 is the only requested attribute, and 0 (transparent) is returned when it has no
        // color. The TypedArray is recycled before returning, as arrays from
        // obtainStyledAttributes require.
        final int background = a.getColor(0, 0);
        a.recycle();
        return background;
    }

    private int getBackground() {
        final TypedValue typedValue = new TypedValue();
        final TypedArray a = adapter.context.obtainStyledAttributes(
                typedValue.data, new int[]{R.attr.background});
        final int background = a.getColor(0, 0);
        a.recycle();
        return background;
    }

    private void changeBackgroundTo(final int background) {
        // Each child is painted too, since a child with its own background would otherwise cover
        // the row color.
        view.setBackgroundColor(background);
        row.setBackgroundColor(background);
        text.setBackgroundColor(background);
        notes.setBackgroundColor(background);
        importantIcon.setBackgroundColor(background);
        attachmentIcon.setBackgroundColor(background);
        reminderIcon.setBackgroundColor(background);
        avatarIcon.setBackgroundColor(background);
        avatarText.setBackgroundColor(background);
        playIcon.setBackgroundColor(background);
        menu.setBackgroundColor(background);
    }

    @Override
    public void setSelectable(boolean selectable) {
        // In selection mode the checkbox and menu are hidden and the title is padded by
        // padding_multi_replace_checkbox so it keeps its place; leaving the mode removes the
        // padding and shows both again.
        this.check.setVisibility(selectable ? View.GONE : View.VISIBLE);
        if (selectable) {
            final int padding = adapter.context.getResources().getDimensionPixelSize(R.dimen.padding_multi_replace_checkbox);
            this.text.setPadding(padding, 0, 0, 0);
            this.menu.setVisibility(View.GONE);
        } else {
            this.text.setPadding(0, 0, 0, 0);
            this.menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View cview) {
        if (adapter != null && adapter.main != null) {
            // The cursor is set before any branch, so the popup menu, multi selection and commands
            // all see which row was tapped.
            adapter.main.cursor = this.getAdapterPosition();
            // Order decides who handles the tap. The menu button always opens the popup, then
            // multi selection may take the tap, then switchCommand by view id; only if none of
            // these handles it is the listener told of the task.
            if (cview.getId() == R.id.menu) {
                adapter.main.showPopupMenu(cview);
            } else if (adapter.main.mMultiSelector != null && adapter.main.mMultiSelector.tapSelection(this)) {
                //Handled by multi selection
            } else if (!adapter.main.switchCommand(cview.getId())) {
                if (adapter.main.mListener != null && adapter.main.currentTask != null && pos >= 0 && pos < adapter.getSubTasksSize()) {
                    adapter.main.mListener.onItemClicked(adapter.getTask(adapter.main.cursor), false);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final int position) {
        // pos is the adapter's mapped position, while the task is fetched with the raw position.
        pos = adapter.getPosition(position);
        Task task = adapter.getTask(position);
        // A missing task is logged with both positions and replaced by the task at 0; if that is
        // also missing, the row is left as it was.
        if (task == null) {
            ChecklistLogger.exception("ChecklistBaseAdapter.onBindViewHolder:task is null:" + position + ":" + pos);
            task = adapter.getTask(0);
            if (task == null) {
                return;
            }
        }
        // Dashboard rows skip auto-linking, notes, and the attachment and reminder icons.
        final boolean isDashboard = adapter.main instanceof DashboardFragment;

        final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
        // A completed task is hidden when the adapter hides completed tasks. Width and height are
        // zeroed as well as GONE. The else branch restores both, because the holder may be reused
        // for a visible task.
        if (task.getStatus() == Task.STATUS_COMPLETED && adapter.shouldHideCompleted()) {
            this.itemView.setVisibility(View.GONE);
            param.height = 0;
            param.width = 0;
            this.itemView.setLayoutParams(param);
        } else {
            // The fixed row height from resources needs main attached; a detached or absent
            // fragment falls back to WRAP_CONTENT.
            if (adapter != null && adapter.main != null) {
                if (adapter.main.isAdded()) {
                    param.height = (int) adapter.main.getResources().getDimension(R.dimen.table_row_height);
                } else {
                    param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } else {
                param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            param.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.itemView.setVisibility(View.VISIBLE);
            this.itemView.setLayoutParams(param);

            // The auto-link mask takes effect when the text is set, so the mask comes first.
            if (isDashboard) {
                this.text.setAutoLinkMask(0);
                this.notes.setText(null);
            } else {
                // web urls, e-mail addresses and phone numbers
                this.text.setAutoLinkMask(7);
                this.notes.setText(task.getNotes());
            }
            this.text.setText(task.getName());
            this.check.setChecked(task.isCompleted());

            // Indent is 35 dp per level: at density 2.0 a level-3 task gets round(35 * 2 * 3) =
            // 210 px, and level 0 gets 0, so the spacer takes no width.
            final int width = Math.round(35 * scale * task.getLevel());

            // The spacer keeps its current measured height, which is 0 before its first layout.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, level.getHeight());
            level.setLayoutParams(layoutParams);

            // Theme colors for tinting: editTextColor for the attachment and reminder icons,
            // colorAccent for the important icon.
            final int tintFilter = adapter.main.getColorFilter(R.attr.editTextColor);
            final int tintFilterAccent = adapter.main.getColorFilter(R.attr.colorAccent);
            // Tasks without contacts hide both avatar views; otherwise either an image or a text
            // avatar is shown.
            if (task.hasContacts()) {
                if (task.getAssignedTo() == 0) {
                    final String assignedToAvatar = null;
                    if (URLUtil.isValidUrl(assignedToAvatar)) {
                        avatarText.setVisibility(View.GONE);
                        avatarIcon.setImageURI(assignedToAvatar);
                        avatarIcon.setVisibility(View.VISIBLE);
                    } else {
                        avatarText.setVisibility(View.VISIBLE);
                        avatarText.setText(R.string.page_assign_me_short);
                        avatarIcon.setVisibility(View.GONE);
                    }
                } else {
                    String assignedToAvatar = task.getAssignedToAvatar();
                    // protocol-relative urls get an explicit scheme
                    if (StringUtils.startsWith(assignedToAvatar, "//")) {
                        assignedToAvatar = "http:" + assignedToAvatar;
                    }
                    if (URLUtil.isValidUrl(assignedToAvatar)) {
                        avatarText.setVisibility(View.GONE);
                        avatarIcon.setImageURI(assignedToAvatar);
                        avatarIcon.setVisibility(View.VISIBLE);
                    } else {
                        // A non-URL value of two or more characters shows its first two
                        // characters, e.g. "JD" from "JDoe"; shorter or null values show a default
                        // person icon through a res:/ URI.
                        if (assignedToAvatar != null && assignedToAvatar.length() >= 2) {
                            avatarIcon.setVisibility(View.GONE);
                            avatarText.setVisibility(View.VISIBLE);
                            avatarText.setText(assignedToAvatar.substring(0, 2));
                        } else {
                            avatarText.setVisibility(View.GONE);
                            avatarIcon.setImageURI("res:/" + R.drawable.ic_perm_identity_black_24dp);
                            avatarIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                avatarIcon.setVisibility(View.GONE);
                avatarText.setVisibility(View.GONE);
            }

            if (task.isImportant()) {
                importantIcon.setVisibility(View.VISIBLE);
                importantIcon.setColorFilter(tintFilterAccent, PorterDuff.Mode.SRC_IN);
            } else {
                importantIcon.setVisibility(View.GONE);
            }

            if (!isDashboard && task.hasAttachments()) {
                attachmentIcon.setVisibility(View.VISIBLE);
                attachmentIcon.setColorFilter(tintFilter, PorterDuff.Mode.SRC_IN);
            } else {
                attachmentIcon.setVisibility(View.GONE);
            }
            // Tasks with subtasks get a bold title; NORMAL is set back for recycled rows.
            if (task.hasSubtasks()) {
                text.setTypeface(null, Typeface.BOLD);
            } else {
                text.setTypeface(null, Typeface.NORMAL);
            }

            final boolean hasReminder = task.hasReminder();
            if (!isDashboard && hasReminder) {
                reminderIcon.setVisibility(View.VISIBLE);
                reminderIcon.setColorFilter(tintFilter, PorterDuff.Mode.SRC_IN);
            } else {
                reminderIcon.setVisibility(View.GONE);
            }

            // The selected position gets the highlight. The calls run only when isInverse differs
            // from the wanted state, so an unchanged row is not repainted.
            if (adapter.getSelectPosition() == position) {
                if (!isInverse) {
                    onItemSelected();
                }
            } else if (isInverse) {
                onItemClear();
            }

            // The play icon shows only for runnable tasks.
            if (task.isRunnable()) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dragging is allowed or refused for the whole list, as main decides.
     */
    public boolean isDraggable() {
        return adapter.main.isDraggable();
    }
}
