package com.miravo.xentrop.service.call
