// Stand-in for the host IDE's project.
package com.intellij.openapi.project

/**
 * Empty, unlike the platform's Project.
 */
interface Project
