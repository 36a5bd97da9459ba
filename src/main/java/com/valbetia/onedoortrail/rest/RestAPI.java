/*
 * Retrofit declaration of the four POST endpoints that Sender calls. Each path is relative to
 * Sender's base URL, the request object is sent as a Gson JSON body, and the reply stays an
 * untyped Object for Sender to parse.
 */
package com.valbetia.onedoortrail.rest;

import com.valbetia.onedoortrail.rest.request.Cancel;
import com.valbetia.onedoortrail.rest.request.Coordinate;
import com.valbetia.onedoortrail.rest.request.Events;
import com.valbetia.onedoortrail.rest.request.Login;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface RestAPI {
    @POST("login")
    Call<Object> loginRequest(@Body Login login);
    @POST("events")
    Call<Object> eventsRequest(@Body Events events);
    @POST("coordinate")
    Call<Object> coordinateRequest(@Body Coordinate coordinate);
    @POST("cancel")
    Call<Object> cancelRequest(@Body Cancel cancel);
}
