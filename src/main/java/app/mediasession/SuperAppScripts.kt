/*
 * Builds JavaScript source strings for the WebView to evaluate. The simple calls are guarded so
 * they do nothing when window.superapp or the named function is absent. String arguments are
 * wrapped with JSONObject.quote, which turns them into valid JS string literals. Two scripts keep
 * page-wide state on window, and each creates that state only once. favoriteStationsScript reads
 * the cache object that installFavoritesCache creates. androidAutoScript runs the
 * media-suppression script before telling the page about Android Auto.
 */
package app.mediasession

import org.json.JSONObject

public object SuperAppScripts {
    public fun play(): String = """window.superapp&&typeof window.superapp.play==='function'&&window.superapp.play();"""

    public fun pause(): String = """window.superapp&&typeof window.superapp.pause==='function'&&window.superapp.pause();"""

    /**
     * The page function is looked up as all-lowercase nexttrack; if the page defines only a
     * camel-case name, this snippet silently does nothing.
     */
    public fun nextTrack(): String = """window.superapp&&typeof window.superapp.nexttrack==='function'&&window.superapp.nexttrack();"""

    public fun previousTrack(): String = """window.superapp&&typeof window.superapp.previoustrack==='function'&&window.superapp.previoustrack();"""

    public fun currentStationScript(slug: String, trackId: String?): String {
        // A null trackId is sent as "music". For example, currentStationScript("rock", null) calls
        // setCurrentStationSlug("rock","music").
        val trackIdArg = (trackId ?: "music")
        return buildCall(
            name = "setCurrentStationSlug",
            args = JSONObject.quote(slug) + "," + JSONObject.quote(trackIdArg),
        )
    }

    /**
     * The suppression script comes first, so page media is muted or restored before setAndroidAuto
     * runs. It runs even when window.superapp is missing. For true, the result is
     * "(function(enabled){...})(true);" followed by the guarded setAndroidAuto(true) call.
     */
    public fun androidAutoScript(androidAuto: Boolean): String =
        webAudioSuppressScript(androidAuto) + buildCall(
            name = "setAndroidAuto",
            args = androidAuto.toString(),
        )

    public fun appVersionScript(version: String): String = buildCall(
        name = "setAppVersion",
        args = JSONObject.quote(version),
    )

    public fun simulatePlayOnWebview(): String = buildCall(name = "simulatePlayOnWebview")

    public fun simulatePauseOnWebview(): String = buildCall(name = "simulatePauseOnWebview")

    /**
     * The returned IIFE yields null when superapp or getFavoriteStations is missing, in both
     * modes. When the cache is known, an entry older than 30000 ms schedules refresh(0), but the
     * current value is returned without waiting: the cached ids if logged in, otherwise
     * getFavoriteStations(). When the cache is unknown, forceSuperAppFallback reads
     * __NEXT_DATA__.props.pageProps.fallback.liked and returns it only if it is an array, else
     * null. Without that flag it calls getFavoriteStations().
     */
    public fun favoriteStationsScript(forceSuperAppFallback: Boolean): String =
        "(function(){var app=window.superapp;if(!app||typeof app.getFavoriteStations!=='function'){return null;}" +
            "var state=window.__openfmFavorites;" +
            "if(state&&state.known){if(Date.now()-state.fetchedAt>30000){state.refresh(0);}return state.loggedIn?state.account:app.getFavoriteStations();}" +
            (if (forceSuperAppFallback) {
                "var props=window.__NEXT_DATA__&&window.__NEXT_DATA__.props&&window.__NEXT_DATA__.props.pageProps;" +
                    "var liked=props&&props.fallback&&props.fallback.liked;" +
                    "return Array.isArray(liked)?liked:null;"
            } else {
                "return app.getFavoriteStations();"
            }) +
            "})();"

    /**
     * Installs, once per page, a cache of the signed-in user's liked stations that is refreshed from
     * the profile API and asks the native side to sync favourites whenever it changes.
     */
    public fun installFavoritesCache(): String =
        "(function(){if(window.__openfmFavorites||!window.Storage){return;}var state=window.__openfmFavorites={known:false,loggedIn:false,account:null,fetchedAt:0,loading:false};" +
            "var notify=function(){var app=window.superapp;if(app&&typeof app.requestFavoriteStationsSync==='function'){app.requestFavoriteStationsSync();}};" +
            "state.refresh=function(delayMs){setTimeout(function(){if(state.loading){state.again=true;return;}state.loading=true;" +
            "fetch('/api/v2/profile/likes',{credentials:'include',headers:{accept:'application/json'}}).then(function(response){if(response.status===401||response.status===403){return {loggedIn:false};}if(!response.ok){throw new Error('likes '+response.status);}return response.json().then(function(body){return {loggedIn:true,ids:(body.stations||[]).map(function(station){return station.id;})};});})" +
            ".then(function(result){state.known=true;state.loggedIn=result.loggedIn;state.account=result.ids||null;state.fetchedAt=Date.now();})" +
            "['catch'](function(){}).then(function(){state.loading=false;notify();if(state.again){state.again=false;state.refresh(0);}});},delayMs);};" +
            // Refresh whenever the page writes the favourites key to localStorage.
            "var setItem=window.Storage.prototype.setItem;window.Storage.prototype.setItem=function(key){var result=setItem.apply(this,arguments);if(this===window.localStorage&&key==='_ofm_fav'){notify();state.refresh(1000);}return result;};" +
            "state.refresh(0);})();"

    /**
     * Mutes the page's own audio and video elements while [suppressed] is true and restores
     * them once it is false again.
     */
    public fun webAudioSuppressScript(suppressed: Boolean): String =
        "(function(enabled){" +
            "var media=window.HTMLMediaElement&&window.HTMLMediaElement.prototype;" +
            "if(!media){return;}" +
            "var state=window.__openfmWebAudio;" +
            "if(!state){" +
                "var muted=Object.getOwnPropertyDescriptor(media,'muted');" +
                "var play=media.play;" +
                "state=window.__openfmWebAudio={suppressed:false,silenced:[]};" +
                "state.silence=function(element){" +
                    "if(!('__openfmPageMuted' in element)){element.__openfmPageMuted=muted.get.call(element);state.silenced.push(element);}" +
                    "muted.set.call(element,true);" +
                "};" +
                "state.restore=function(){" +
                    "state.silenced.forEach(function(element){" +
                        "if(!element.__openfmPageMuted&&!element.paused){element.pause();}" +
                        "muted.set.call(element,element.__openfmPageMuted);delete element.__openfmPageMuted;" +
                    "});" +
                    "state.silenced=[];" +
                "};" +
                "Object.defineProperty(media,'muted',{configurable:true,enumerable:true," +
                    "get:function(){return '__openfmPageMuted' in this?this.__openfmPageMuted:muted.get.call(this);}," +
                    "set:function(value){if(state.suppressed){state.silence(this);this.__openfmPageMuted=!!value;}else{muted.set.call(this,value);}}});" +
                "media.play=function(){if(state.suppressed){state.silence(this);}return play.apply(this,arguments);};" +
                "document.addEventListener('play',function(event){if(state.suppressed&&event.target instanceof window.HTMLMediaElement){state.silence(event.target);}},true);" +
            "}" +
            "state.suppressed=enabled;" +
            "if(enabled){[].forEach.call(document.querySelectorAll('audio,video'),state.silence);}" +
            "else{state.restore();}" +
        "})(${if (suppressed) "true" else "false"});"

    /**
     * name is interpolated unquoted, so it must be a plain JS identifier, and args is pasted
     * verbatim, so callers quote strings themselves. For example, name "setAndroidAuto" with args
     * "true" gives a guarded window.superapp.setAndroidAuto(true); the empty default produces a
     * call with no arguments.
     */
    private fun buildCall(
        name: String,
        args: String = "",
    ): String = "window.superapp&&typeof window.superapp.$name==='function'&&window.superapp.$name($args);"
}
