package com.example.minimalcamerarecorder

import android.app.Application

fun installSystem(app: Application) {}
