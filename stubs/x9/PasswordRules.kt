// Stand-in: the two no-argument passay rules that the first commit names only by their obfuscated
// names (ParseRegisterActivity.validatePassword builds them beside LengthRule(8, 16) and checks them
// against PasswordData(username, password)). They hand on to passay: q_2 is the rule on the user
// name (the password must not contain it), r_2 the rule on whitespace (the password must have none).
package x9

typealias q_2 = org.passay.UsernameRule
typealias r_2 = org.passay.WhitespaceRule
