package host

/** The app's shared entry point that the tasks hold on to; MainActivity's companion object is it. */
interface AppCompanion
