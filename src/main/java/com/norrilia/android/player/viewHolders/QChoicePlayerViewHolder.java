/*
 * Binds a row that answers a task by picking one of up to ten buttons built from the options in
 * the task's QMeta JSON. Each button shows an option's name and color. Tapping a button stores
 * that option's slug as the answer through PlayActivity.updateAnswer, or clears the answer when
 * that option is already selected. The checkbox here only shows a toast and flips back.
 */
package com.norrilia.android.player.viewHolders;

import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;
import com.norrilia.android.player.meta.MetaValue;
import com.norrilia.android.player.meta.QMeta;
import com.norrilia.android.player.meta.QMetaParser;
import com.norrilia.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QChoicePlayerViewHolder extends QBasePlayerViewHolder {

    /**
     * Holds choice0 to choice9 in order, and button i shows option i, so at most ten options
     * appear.
     */
    List<Button> buttons = new ArrayList<Button>();
    LinearLayout choiceLayout;
    Button choice0;
    Button choice1;
    Button choice2;
    Button choice3;
    Button choice4;
    Button choice5;
    Button choice6;
    Button choice7;
    Button choice8;
    Button choice9;


    public QChoicePlayerViewHolder(PlayActivity context, View itemView) {
        super(context, itemView);
        choiceLayout = (LinearLayout) itemView.findViewById(R.id.choiceLayout);
        choice0 = (Button) choiceLayout.findViewById(R.id.choice0);
        choice1 = (Button) choiceLayout.findViewById(R.id.choice1);
        choice2 = (Button) choiceLayout.findViewById(R.id.choice2);
        choice3 = (Button) choiceLayout.findViewById(R.id.choice3);
        choice4 = (Button) choiceLayout.findViewById(R.id.choice4);
        choice5 = (Button) choiceLayout.findViewById(R.id.choice5);
        choice6 = (Button) choiceLayout.findViewById(R.id.choice6);
        choice7 = (Button) choiceLayout.findViewById(R.id.choice7);
        choice8 = (Button) choiceLayout.findViewById(R.id.choice8);
        choice9 = (Button) choiceLayout.findViewById(R.id.choice9);
        buttons.add(choice0);
        buttons.add(choice1);
        buttons.add(choice2);
        buttons.add(choice3);
        buttons.add(choice4);
        buttons.add(choice5);
        buttons.add(choice6);
        buttons.add(choice7);
        buttons.add(choice8);
        buttons.add(choice9);

    }

    public void onBindViewHolder(PlayerViewHolder holder, int position, CursorAdapter mCursorAdapter) {
        Task task = updateTask(position, mCursorAdapter);

        updateLevel(task);
        int width = Math.round(35*PlayActivity.scale*task.getLevel());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,level.getHeight());
        level.setLayoutParams(layoutParams);

        QMeta meta = QMetaParser.parse(task.getQMeta());
        // When the JSON cannot be parsed, the whole button area is hidden.
        if(meta==null) {
            choiceLayout.setVisibility(View.GONE);
        } else {
            choiceLayout.setVisibility(View.VISIBLE);
            int i=0;
            // i is declared outside the loop so the next loop can hide the leftover buttons. E.g.
            // four options show buttons 0 to 3 and hide 4 to 9, while options past the tenth are
            // not shown.
            for(; i<meta.getValues().size() && i<buttons.size(); i++) {
                MetaValue mv = meta.getValues().get(i);
                Button button = buttons.get(i);
                button.setText(mv.getName());
                boolean currentSelected = StringUtils.equals(task.getAValue(),mv.getSlug());
                // With no answer yet, all buttons keep their own colors. Once answered, only the
                // selected one does and the rest use play_choice_disabled. A color string that
                // Color.parseColor does not recognize gives the theme's accent color instead.
                boolean enabled = StringUtils.isEmpty(task.getAValue()) || currentSelected;
                if(enabled){
                    try {
                        button.setBackgroundColor(Color.parseColor(mv.getColor()));
                    } catch (IllegalArgumentException e) {
                        button.setBackgroundColor(context.getColorFilter(R.attr.colorAccent));
                    }
                }else{
                    button.setBackgroundColor(button.getContext().getResources().getColor(R.color.play_choice_disabled));
                }
                button.setVisibility(View.VISIBLE);
                final long taskId = task.getId();
                // The selected option sends "" to clear the answer and any other option sends its
                // slug. E.g. with answer "yes", the "yes" button sends "" and the "no" button
                // sends "no".
                final String nextAValue = (currentSelected) ? "" : mv.getSlug();
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        context.updateAnswer(taskId, nextAValue);
                    }
                });

            }

            for(; i<buttons.size(); i++) {
                buttons.get(i).setVisibility(View.GONE);
            }
        }

        // Here the checkbox does not answer the task; a tap only shows the choice toast and undoes
        // itself.
        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                context.showToast(R.string.page_play_check_on_choice);
                check.setChecked(!check.isChecked());
            }
        });
    }


}
