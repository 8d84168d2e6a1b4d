// Host platform stand-in.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

class ClientProjectSession(val project: Project, val clientId: ClientId)
