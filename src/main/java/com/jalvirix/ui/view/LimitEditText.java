/*
 * An EditText whose soft-keyboard input goes through LimitInputConnection. That wrapper accepts
 * committed text only when it lies entirely within the ideograph range of the first pattern, or
 * consists entirely of ASCII letters, spaces and slashes. All other calls pass straight to the
 * wrapped connection.
 */
package com.jalvirix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class LimitEditText extends EditText {

	public LimitEditText(Context context) {
		super(context);
	}

	public LimitEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LimitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		/**
		 * Android系统中，负责与软键盘交互的类就是InputConnection，它类似兼容类，
		 * 为业务提供统一的外观。当我们需要与软键盘交互时，通常继承BaseInputConnection类
		 * ，然后重写部分方法。在实际开发过程中如果实在不知道要重写那些方法，
		 * 那么可以直接重写不带任何参数的sendKeyEvent方法，而在该方法体内调用对应的重载方法。
		 */
		InputConnection connection = super
				.onCreateInputConnection(outAttrs);
		// mutable is false, and every committed chunk of text is filtered before it reaches the
		// real connection.
		return new LimitInputConnection(connection, false);
	}
	class LimitInputConnection extends InputConnectionWrapper implements InputConnection {
		/**
		 * @param target 对输入框做的任何修改都会被InputConnection上的方法返回值有关，
		 * 这里使用了设计模式中的代理模式，对于InputConnection上的任何方法的调用，最终都会转到
		 * 系统默认提供的InputConnection实现类上，只是我们重写的方法中进行了一定的修改返回值修改，
		 * 所以调用super中相关方法的操作是必须的。
		 * @param mutable
		 */
		public LimitInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		/**
		 * 该方法主要用于对文本内容改变的业务处理： 只接受汉字、英文字母、空格和斜杠，其余输入被丢弃
		 */
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// Each pattern must match the whole chunk and at least one character. So "ab c" is
			// accepted, while "a1", an empty chunk and a chunk that mixes an ideograph with a
			// letter are all rejected. A rejected chunk returns false and inserts nothing.
			if(text.toString().matches("[\u4E00-\u9FA5]+") || text.toString().matches("[a-zA-Z /]+")) {
				return super.commitText(text, newCursorPosition);
			}
			return false;
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			// Key events from the keyboard, such as delete, pass through unfiltered.
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean setSelection(int start, int end) {
			return super.setSelection(start, end);
		}
	}
}
