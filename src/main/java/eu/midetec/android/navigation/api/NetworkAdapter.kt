package eu.midetec.android.navigation.api

import eu.midetec.android.navigation.data.NavigationRouteResponse
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Retrofit client of the routing server. Every call passes its full address through [Url], so
 * the base URL is never requested.
 */
object NetworkAdapter {

    interface ApiService {
        @GET
        fun getNavigationRoute(@Url fileUrl: String): Single<NavigationRouteResponse>
    }

    val apiService: ApiService by lazy {
        Retrofit.Builder()
                .baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
    }
}
