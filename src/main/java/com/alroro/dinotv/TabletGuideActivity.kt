package com.alroro.dinotv

// Tablet variant of GuideActivity; no behavior of its own.
class TabletGuideActivity : GuideActivity()
