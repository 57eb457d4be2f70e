/*
 * Declares the Retrofit endpoints for news, video, comments, snippets, settings and issue reports,
 * each returning a Call that runs only when the caller executes or enqueues it. Query-based
 * endpoints take a free-form map, and the companion holds the short parameter keys and header
 * names used to build such maps and headers. Every path starts with a slash, so Retrofit resolves
 * it from the host root of the base URL.
 */
package com.zalroria.manunited.services

import com.zalroria.manunited.models.Comment
import com.zalroria.manunited.models.Data
import com.zalroria.manunited.models.pojo.ApiSettings
import com.zalroria.manunited.models.pojo.Issue
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface AppNetworkService {
    companion object {
        /**
         * Nothing in this interface reads these constants, so renaming one changes only what the
         * callers send.
         */
        const val RETRY = "retry"
        const val NEWS_TYPE = "nt"
        const val VIDEO = "v"
        const val QUERY = "q"
        const val PAGE = "p"
        const val SOURCES = "s"
        const val URL = "url"
        const val HASH = "hash"
        const val TYPE = "t"
        const val REGION = "r"
        const val LIMIT = "l"
        const val CATEGORIES = "c"
        const val SUBCATEGORIES = "sc"
        const val DATA_TYPE = "dt"
        const val ID = "id"
        const val IDS = "ids"
        const val PERIOD = "period"
        const val TAG = "tag"
        const val VISIT = "visit"
        const val HEADER_APP = "benjomi_app"
        const val HEADER_APP_VERSION = "benjomi_app_version"
        const val HEADER_DEV = "benjomi_dev"
        const val HEADER_REGION = "benjomi_region"
        const val HEADER_USER_ID = "benjomi_user_id"
    }

    /**
     * Each map entry becomes one query parameter, so the keys above decide which filters the
     * server receives.
     */
    @GET("/via/api/v5/news")
    fun fetchNews(@QueryMap params: Map<String, String>): Call<Data>

    /**
     * The response body is handed back as a String by whichever converter is configured, not as a
     * model.
     */
    @GET("/via/api/v5/video")
    fun fetchVideo(@QueryMap params: Map<String, String>): Call<String>

    @GET("/via/api/v5/comments")
    fun fetchComments(@QueryMap params: Map<String, String>): Call<ArrayList<Comment>>

    @POST("/via/api/v5/comment")
    fun postComment(@Body comment: Comment): Call<String>

    @PUT("/via/api/admin/v1/comment")
    fun deleteComment(@Body comment: Comment): Call<String>

    /**
     * The action is substituted into the path and URL-encoded, so an action of "like" posts to
     * /via/api/v5/comment/like.
     */
    @POST("/via/api/v5/comment/{action}")
    fun updateComment(@Path("action") action:String, @Body comment: Comment): Call<String>

    /**
     * This is the only path outside the /via/api prefix.
     */
    @GET("/snippets")
    fun fetchSnippets(@QueryMap params: Map<String, String>): Call<String>

    @GET("/via/api/v5/settings")
    fun fetchSettings(): Call<ApiSettings>

    @POST("/via/api/v5/issue")
    fun reportIssue(@Body issue: Issue): Call<String>
}
