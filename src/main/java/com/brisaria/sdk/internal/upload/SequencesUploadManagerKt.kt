package com.brisaria.sdk.internal.upload
