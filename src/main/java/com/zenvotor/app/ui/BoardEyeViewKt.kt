package com.zenvotor.app.ui
