package com.valrorel.toys.net;

import android.content.Context;

import com.android.volley.toolbox.ByteArrayPool;
import com.valrorel.toys.data.ParserFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 请求管理 调用方先 init(Context)
 **/
public class RequestManager {

	private static final int POOL_SIZE = 4096;

	private static RequestManager instance;

	private Context context;
	private final ParserFactory parserFactory = new ParserFactory();
	private final ByteArrayPool pool = new ByteArrayPool(POOL_SIZE);
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public ParserFactory obtainParserFactory() {
		return parserFactory;
	}

	public ByteArrayPool getPool() {
		return pool;
	}

	public void PostRequest(Request request) {
		executor.execute(request);
	}
}
