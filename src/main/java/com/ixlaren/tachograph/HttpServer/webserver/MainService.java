/*
 * Supplies ServerService with two choices: ServerInfoFragment as the fragment class, and a
 * DefaultServerFactory built from the given application context as the server factory.
 */
package com.ixlaren.tachograph.HttpServer.webserver;

import android.content.Context;

import androidx.annotation.NonNull;

import server.DefaultServerFactory;
import server.ServerFactory;

import service.ServerService;

import app.ui.ServerInfoFragment;

public class MainService extends ServerService {

    @NonNull
    @Override
    protected Class<ServerInfoFragment> getFragmentClass() {
        return ServerInfoFragment.class;
    }

    @NonNull
    @Override
    protected ServerFactory createServerFactory(Context appContext) {
        return new DefaultServerFactory(appContext);
    }
}
