// Stand-in for React Native's JavaScriptModule: an interface whose calls go to JS.
package com.facebook.react.bridge

interface JavaScriptModule
