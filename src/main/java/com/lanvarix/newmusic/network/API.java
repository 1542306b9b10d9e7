/*
 * Declares the music API's three GET calls as a Retrofit interface and hands out one shared
 * implementation. getCategorySongs and search send their argument as the category or q query
 * parameter. Each Call yields a list that Gson builds from the JSON reply.
 */
package com.lanvarix.newmusic.network;

import com.lanvarix.newmusic.App;
import com.lanvarix.newmusic.R;
import com.lanvarix.newmusic.models.Category;
import com.lanvarix.newmusic.models.Item;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The music API, at the base URL in the string resource api_url.
 */
public interface API {
    @GET("categories")
    Call<List<Category>> getCategories();

    @GET("songs")
    Call<List<Item>> getCategorySongs(@Query("category") CharSequence category);

    @GET("search")
    Call<List<Item>> search(@Query("q") String query);

    static API getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Builds the one API on first use, once App has set App.appContext.
     */
    final class Holder {
        /**
         * Java runs a class's static initializer only once, on first access, so this Retrofit
         * instance is built at the first getInstance call and reused after that.
         */
        static final API INSTANCE = new Retrofit.Builder()
                .baseUrl(App.appContext.getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(API.class);
    }
}
