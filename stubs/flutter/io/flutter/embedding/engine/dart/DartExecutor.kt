// Stand-in for Flutter's engine (not the real embedding): runs no Dart code; it only holds the
// messenger that the Dart side talks through.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
