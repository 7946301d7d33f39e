package com.quaridex.demo

/**
 * Both values are passed to QuariDex.configure in MainActivity.onCreate.
 */
const val DEMO_API_KEY = "YOUR_API_KEY"
const val DEMO_BASE_URL = "https://demo-backend.example"
