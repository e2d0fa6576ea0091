// Stand-in for React Native's ReleaseLevel: which feature-flag set the new architecture runs with.
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
