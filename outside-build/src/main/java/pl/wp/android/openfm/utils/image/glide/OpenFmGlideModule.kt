package pl.wp.android.openfm.utils.image.glide

import m.d.a.p.a

class OpenFmGlideModule : a()
