// Stand-in for the Umeng social SDK's UMServiceFactory, which no registry serves; its a(String) is
// that of controller.a_2, the same factory under its obfuscated name.
package com.umeng.socialize.controller;

public class UMServiceFactory extends a_2 {
}
