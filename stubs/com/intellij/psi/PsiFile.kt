// Host platform stand-in.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiFile(val project: Project)
