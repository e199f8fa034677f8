/*
 * A text field that enforces a line limit (default 1) and a character limit (default 5000). A
 * TextWatcher saves the text and cursor start before each edit. After the edit, it restores the
 * saved text when a limit is broken. The limits are stored only in this class's fields and are
 * checked only by that watcher.
 */
package com.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class LimitedEditText extends AppCompatEditText {
    private int maxLines = 1;
    private int maxCharacters = 5000;
    private Context context;

    public LimitedEditText(Context context) {
        super(context);
        this.context = context;
    }

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LimitedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Only records the limit. super is not called, so TextView applies no line limit of its
        // own, and the limit acts only through the watcher's revert.
        this.maxLines = maxLines;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only for views inflated from layout XML. An instance built in code
        // therefore gets no watcher and no limits.
        this.addTextChangedListener(new TextWatcher() {
            private int beforeCursorPosition = 0;
            private String text;
            private int beforeLineCount = 0;
            // Set while a revert's setText runs, so the watcher skips its own change. Removing and
            // re-adding the watcher instead would reorder the list being dispatched and skip the
            // watchers added after it.
            private boolean reverting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (reverting) return;
                this.text = s.toString();
                // start is where the edit begins, and a revert puts the cursor back there.
                beforeCursorPosition = start;
                beforeLineCount = getLineCount();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Revert to the previous text when the line or character limit is exceeded
                if (reverting) return;
                reverting = true;
                // Reverts only when the text grew, so deleting from an over-limit text is still
                // allowed. With maxLines 1, an Enter keystroke is undone but a backspace is not.
                if((getLineCount()>maxLines) && s.toString().length()>this.text.length()) {
                    LimitedEditText.this.setText(this.text);
                    LimitedEditText.this.setSelection(beforeCursorPosition);
                }
                // Ignores growth: any result over maxCharacters, such as a paste that reaches 5001
                // characters, is replaced by the text saved before the edit.
                if((s.toString().length()>maxCharacters)) {
                    LimitedEditText.this.setText(this.text);
                    LimitedEditText.this.setSelection(beforeCursorPosition);
                }
                reverting = false;

            }
        });
    }

}
