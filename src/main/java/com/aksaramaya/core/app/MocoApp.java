package com.aksaramaya.core.app;

import android.app.Application;

/**
 * The application base class AksaramayaApp extends; every member it uses is Application's.
 */
public class MocoApp extends Application {
}
