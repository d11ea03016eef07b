/*
 * Shows a popup of three actions for a ranked user and reports the tapped one back to the activity
 * that started it. The ask-question button returns 1, the live button 2 and the attention button
 * 3. Each puts its value into the intent as "index" and finishes with RESULT_OK. Tapping the root
 * layout finishes with no result set.
 */
package com.selrevan.project.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selrevan.project.R;

public class QuestionRankPopupActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_rank_popup);
        setClickEvent();
	}
    private void setClickEvent(){
        findViewById(R.id.activity_question_rank_popup_rootlayout).setOnClickListener(this);
        findViewById(R.id.activity_question_rank_popup_ask_question).setOnClickListener(this);
        findViewById(R.id.activity_question_rank_popup_into_live).setOnClickListener(this);
        findViewById(R.id.activity_question_rank_popup_attention).setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            // Without setResult the caller receives RESULT_CANCELED, so a background tap triggers
            // no action.
            case R.id.activity_question_rank_popup_rootlayout:
                finish();
                break;
            case R.id.activity_question_rank_popup_ask_question:
                // Reuses the launching intent as the result and adds only the index extra that
                // onActivityResult switches on.
                intent=getIntent();
                intent.putExtra("index",1);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.activity_question_rank_popup_into_live:
                intent=getIntent();
                intent.putExtra("index",2);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.activity_question_rank_popup_attention:
                intent=getIntent();
                intent.putExtra("index",3);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
