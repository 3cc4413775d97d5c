package com.norlenex.kable
