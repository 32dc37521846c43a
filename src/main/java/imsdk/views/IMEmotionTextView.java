/*
 * Shows text in the view, with emotion markup drawn when an emotion map can be loaded and plain
 * text set otherwise. Both setters clear the view on null or empty input, then call init, which
 * reports whether EmotionMap is already loaded or can be loaded now from face.xml in PhotoHelper's
 * cache directory. On success the text goes to a GifEmotionUtils that is created on first use and
 * shared by both setters; on failure the raw string is set.
 */
package imsdk.views;

import app.common.core.GifEmotionUtils;
import app.common.util.EmotionMap;
import app.common.util.PhotoHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * TextView that renders emotion markup through GifEmotionUtils once the emotion map from face.xml is
 * loaded, and shows the raw text otherwise.
 */
public class IMEmotionTextView extends TextView {
	
	private Context mContext;
	private GifEmotionUtils mGifEmotionUtils;
	/**
	 * Created with the view, so it is bound to the thread that constructs it; it is only handed on
	 * to GifEmotionUtils.setGifEmotion.
	 */
	private Handler mHandler = new Handler();
	
	public IMEmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public IMEmotionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public IMEmotionTextView(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setStaticEmotionText(String text) {
		// Null and empty input both clear the view without running init, so no file is read for
		// them.
		if(text == null || text.equals("")) {
			setText("");
		}else{
			if(init(mContext)){
				if(mGifEmotionUtils == null) {
					// Created only after init first succeeds, then reused by later calls to either
					// setter.
					mGifEmotionUtils = new GifEmotionUtils(10);
				}
				mGifEmotionUtils.setStaticEmotion(this, text);
			}else{
				setText(text);
			}
		}
	}
	
	public void setGifEmotionText(String text) {
		if(text == null || text.equals("")) {
			setText("");
		}else{
			if(init(mContext)){
				if(mGifEmotionUtils == null){
					mGifEmotionUtils = new GifEmotionUtils(10);
				}
				mGifEmotionUtils.setGifEmotion(IMEmotionTextView.this, text, mHandler);
			}else{
				setText(text);
			}
		}
	}
	
	/***
	 * 检查是否加载表情相关文件
	 * 
	 */
	private boolean init(Context context){
		// Once EmotionMap reports loaded, later calls return here and skip all file access.
		if(EmotionMap.isLoaded()){
			return true;
		}
		
		//判断本地是否存在face.xml
		File faceFile = new File(PhotoHelper.getCacheDir(),"face.xml");
		//若不存在,重新设置gifLoaded属性为false(表明没有加载过此文件)
		if(!(faceFile.exists())){ 
			// A missing file stores gifLoaded as false in private preferences, written
			// synchronously with commit, and returns false so the caller falls back to raw text.
			SharedPreferences sp = context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
			sp.edit().putBoolean("gifLoaded", false).commit();
			return false;
		}else{
			InputStream in = null;
			
			try {
				in = new FileInputStream(faceFile);
				// The stream is closed in the finally block after load returns; only
				// FileNotFoundException is caught here.
				EmotionMap.load(in);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}finally{
				try {
					if(in != null){
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
