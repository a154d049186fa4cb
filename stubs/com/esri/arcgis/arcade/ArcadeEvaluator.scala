// Stand-in for the Arcade expression engine (com.esri.arcgis.arcade), not served by the Maven repository. It evaluates
// profile variables with member access, literals, `+` (string concatenation, number sum), comparisons and `&&`, `||`,
// `!` and the function `jobName(job)`; anything else raises ArcadeException.
package com.esri.arcgis.arcade

object ArcadeEvaluator {

  /**
   * The value of `expression`: a String, Number, Boolean, null, `Map[String, _]` or `Seq[_]`. Variables ("$job")
   * come from `variables`, holding values of those kinds or lookups like `variables` itself; `.name` and `["name"]`
   * read a Map or a lookup, `[i]` a Seq.
   */
  def evaluate(expression: String, variables: String => Option[Any]): Any = new Reader(expression, variables).read()()

  private def fail(msg: String) = throw new ArcadeException(msg)

  private def num(n: Number): BigDecimal = BigDecimal(n.toString)

  private def bool(v: Any): Boolean = v match {
    case b: Boolean => b
    case x => fail(s"Not a boolean: $x")
  }

  private def text(v: Any): String = v match {
    case null => ""
    case s: String => s
    case n: Number => num(n).bigDecimal.stripTrailingZeros.toPlainString
    case b: Boolean => b.toString
    case x => fail(s"Not text: $x")
  }

  private def equal(a: Any, b: Any): Boolean = (a, b) match {
    case (x: Number, y: Number) => num(x) == num(y)
    case _ => a == b
  }

  private def order(a: Any, b: Any): Int = (a, b) match {
    case (x: Number, y: Number) => num(x).compare(num(y))
    case (x: String, y: String) => x.compareTo(y)
    case _ => fail(s"Cannot compare $a and $b")
  }

  /** Reads the expression into a thunk (so `&&` and `||` evaluate their right side only when needed). */
  private class Reader(s: String, variables: String => Option[Any]) {
    private type E = () => Any
    private var i = 0

    private def skip(): Unit = while (i < s.length && s(i).isWhitespace) i += 1

    private def eat(t: String): Boolean = {
      skip()
      val ok = s.startsWith(t, i) && !(t == "!" && s.startsWith("!=", i))
      if (ok) i += t.length
      ok
    }

    private def expect(t: String): Unit = if (!eat(t)) fail(s"Expected '$t' at $i in: $s")

    def read(): E = {
      val e = or()
      skip()
      if (i < s.length) fail(s"Unsupported input at $i in: $s")
      e
    }

    private def or(): E = {
      var l = and()
      while (eat("||")) { val (a, b) = (l, and()); l = () => bool(a()) || bool(b()) }
      l
    }

    private def and(): E = {
      var l = not()
      while (eat("&&")) { val (a, b) = (l, not()); l = () => bool(a()) && bool(b()) }
      l
    }

    private def not(): E = if (eat("!")) { val e = not(); () => !bool(e()) } else compare()

    private def compare(): E = {
      val l = sum()
      Seq("==", "!=", "<=", ">=", "<", ">").find(eat).map { op =>
        val r = sum()
        () => {
          val (a, b) = (l(), r())
          op match {
            case "==" => equal(a, b)
            case "!=" => !equal(a, b)
            case "<=" => order(a, b) <= 0
            case ">=" => order(a, b) >= 0
            case "<" => order(a, b) < 0
            case _ => order(a, b) > 0
          }
        }
      }.getOrElse(l)
    }

    /**
     * Only `+` is read here. Arcade's `-`, `*` and `/` stop parsing and fail as unsupported input,
     * whereas Arcade computes them.
     */
    private def sum(): E = {
      var l = member()
      while (eat("+")) {
        val (a, b) = (l, member())
        l = () => (a(), b()) match {
          case (x: Number, y: Number) => num(x) + num(y)
          case (x, y) if x.isInstanceOf[String] || y.isInstanceOf[String] => text(x) + text(y)
          case (x, y) => fail(s"Cannot add $x and $y")
        }
      }
      l
    }

    private def member(): E = {
      var e = primary()
      var more = true
      while (more) {
        val target = e
        if (eat(".")) { val name = identifier(); e = () => get(target(), name) }
        else if (eat("[")) { val key = or(); expect("]"); e = () => get(target(), key()) }
        else more = false
      }
      e
    }

    private def get(target: Any, key: Any): Any = (target, key) match {
      case (m: collection.Map[_, _], k: String) =>
        m.asInstanceOf[collection.Map[String, Any]].getOrElse(k, fail(s"No member $k"))
      case (f: Function1[_, _], k: String) => f.asInstanceOf[String => Option[Any]](k).getOrElse(fail(s"No member $k"))
      case (q: collection.Seq[_], n: Number) if num(n).isValidInt && q.indices.contains(num(n).toInt) => q(num(n).toInt)
      case _ => fail(s"Cannot read $key of $target")
    }

    private def identifier(): String = {
      skip()
      val start = i
      while (i < s.length && (s(i).isLetterOrDigit || s(i) == '_' || s(i) == '$')) i += 1
      if (start == i || s(start).isDigit) fail(s"Expected a name at $start in: $s")
      s.substring(start, i)
    }

    private def primary(): E = {
      skip()
      if (i >= s.length) fail(s"Unexpected end of: $s")
      s(i) match {
        case '(' => i += 1; val e = or(); expect(")"); e
        case q @ ('"' | '\'') => val v = string(q); () => v
        case c if c.isDigit =>
          val start = i
          while (i < s.length && (s(i).isDigit || s(i) == '.')) i += 1
          val v = s.substring(start, i).toDoubleOption.map(_ => BigDecimal(s.substring(start, i)))
            .getOrElse(fail(s"Bad number at $start in: $s"))
          () => v
        case _ => identifier() match {
          case "true" => () => true
          case "false" => () => false
          case "null" => () => null
          case "jobName" if eat("(") => val job = or(); expect(")"); () => get(job(), "jobName")
          case name => () => variables(name).getOrElse(fail(s"Unknown variable $name"))
        }
      }
    }

    private def string(quote: Char): String = {
      val b = new StringBuilder
      i += 1
      while (i < s.length && s(i) != quote) {
        if (s(i) == '\\' && i + 1 < s.length) {
          i += 1
          b += (s(i) match { case 'n' => '\n'; case 't' => '\t'; case c => c })
        } else b += s(i)
        i += 1
      }
      if (i >= s.length) fail(s"Unterminated text in: $s")
      i += 1
      b.toString
    }
  }
}
