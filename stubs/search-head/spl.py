# Search-head stand-in: parses the search language into the JSON tree form of stubs/commons-ast.
"""Only the commands and functions the coordinator handles; any other command becomes
{"command": name, "args": text}, which the coordinator rejects as unsupported."""
import re

__all__ = ['parse', 'rdout_hash_fields', 'SplError']


class SplError(Exception):
    pass


TOKEN = re.compile(r'''\s*(?:
    (?P<str>"(?:[^"\\]|\\.)*")
  | (?P<quoted>'(?:[^'\\]|\\.)*')
  | (?P<op>==|!=|<=|>=|[|\[\](),=<>+\-*/%])
  | (?P<word>[^\s"'|\[\](),=<>!]+(?:![^\s"'|\[\](),=<>!]+)*)
  )''', re.X)


def tokenize(text):
    out, pos = [], 0
    text = text.rstrip()
    while pos < len(text):
        m = TOKEN.match(text, pos)
        if not m or m.end() == pos:
            raise SplError('cannot read the search at: %s' % text[pos:pos + 20])
        kind = m.lastgroup
        value = m.group(kind)
        if kind == 'str':
            value = re.sub(r'\\(.)', r'\1', value[1:-1])
        elif kind == 'quoted':
            value = value[1:-1]
        out.append((kind, value))
        pos = m.end()
    return out


class Parser:
    def __init__(self, tokens):
        self.t = tokens
        self.i = 0

    def peek(self, k=0):
        return self.t[self.i + k] if self.i + k < len(self.t) else (None, None)

    def next(self):
        tok = self.peek()
        if tok[0] is None:
            raise SplError('unexpected end of the search')
        self.i += 1
        return tok

    def at(self, *values):
        kind, v = self.peek()
        return kind in ('op', 'word') and v is not None and (v in values or v.lower() in values)

    def accept(self, *values):
        if self.at(*values):
            return self.next()[1]
        return None

    def expect(self, value):
        if not self.accept(value):
            raise SplError('expected %s at %s' % (value, self.peek()[1]))

    def end_of_command(self):
        return self.peek()[0] is None or self.at('|', ']')

    # ---- pipeline ----

    def pipeline(self):
        node = None
        if self.accept('|') is None and not self.at('search'):
            node = self.search_command(None)
        elif self.at('search') and self.peek()[0] == 'word':
            self.next()
            node = self.search_command(None)
        else:
            node = self.command(None)
        while self.accept('|'):
            node = self.command(node)
        return node

    def subsearch(self):
        self.expect('[')
        node = self.pipeline()
        self.expect(']')
        return node

    def command(self, source):
        kind, name = self.next()
        name = name.lower()
        handler = getattr(self, 'cmd_' + name, None)
        if name == 'search':
            return self.search_command(source)
        if handler is None:
            start = self.i
            depth = 0
            while self.peek()[0] is not None and (depth or not self.at('|', ']')):
                depth += {'[': 1, ']': -1}.get(self.next()[1], 0)
            args = ' '.join(v if k != 'str' else '"%s"' % v for k, v in self.t[start:self.i])
            return dict(command=name, args=args, **src(source))
        return handler(source)

    # ---- search ----

    def search_command(self, source):
        terms = []
        while not self.end_of_command():
            terms.append(self.search_or())
        cmd = dict(command='search', **src(source))
        if terms:
            cmd['search'] = terms[0] if len(terms) == 1 else {'and': terms}
        return cmd

    def search_or(self):
        parts = [self.search_not()]
        while self.accept('OR'):
            parts.append(self.search_not())
        return parts[0] if len(parts) == 1 else {'or': parts}

    def search_not(self):
        if self.accept('NOT'):
            term = self.search_not()
            term = dict(term) if isinstance(term, dict) else {'term': term}
            term['not'] = not term.get('not', False)
            return term
        self.accept('AND')
        return self.search_term()

    def search_term(self):
        if self.accept('('):
            parts = []
            while not self.accept(')'):
                parts.append(self.search_or())
            return parts[0] if len(parts) == 1 else {'and': parts}
        kind, value = self.next()
        if kind in ('word', 'quoted') and self.at('=', '!=', '<', '>', '<=', '>='):
            op = self.next()[1]
            vkind, v = self.next()
            if vkind == 'op' and v in ('+', '-') and self.peek()[0] == 'word':
                v += self.next()[1]
            term = {'field': value, 'value': v, 'op': op}
            if vkind == 'str':
                term['quoted'] = True
            return term
        if kind == 'str':
            return {'term': value, 'quoted': True}
        return value

    # ---- eval expressions ----

    def expr(self):
        left = self.expr_and()
        while self.at('OR', 'XOR'):
            op = self.next()[1].upper()
            left = {'call': op, 'args': [left, self.expr_and()]}
        return left

    def expr_and(self):
        left = self.expr_not()
        while self.accept('AND'):
            left = {'call': 'AND', 'args': [left, self.expr_not()]}
        return left

    def expr_not(self):
        if self.accept('NOT'):
            return {'call': 'NOT', 'args': [self.expr_not()]}
        return self.expr_compare()

    def expr_compare(self):
        left = self.expr_add()
        if self.at('=', '==', '!=', '<', '>', '<=', '>='):
            op = self.next()[1]
            return {'compare': op, 'lhs': left, 'rhs': self.expr_add()}
        return left

    def expr_add(self):
        left = self.expr_mul()
        while self.at('+', '-', '.'):
            op = self.next()[1]
            left = {'call': op, 'args': [left, self.expr_mul()]}
        return left

    def expr_mul(self):
        left = self.expr_unary()
        while self.at('*', '/', '%'):
            op = self.next()[1]
            left = {'call': op, 'args': [left, self.expr_unary()]}
        return left

    def expr_unary(self):
        if self.accept('-'):
            return {'call': '-', 'args': [self.expr_unary()]}
        return self.expr_primary()

    def expr_primary(self):
        if self.accept('('):
            e = self.expr()
            self.expect(')')
            return e
        kind, value = self.next()
        if kind == 'str':
            return {'string': value}
        if kind == 'quoted':
            return {'field': value}
        if kind != 'word':
            raise SplError('unexpected %s in an expression' % value)
        if re.search(r'[+\-*/%]', value) and len(value) > 1:
            # a word of the search is split at the arithmetic operators inside an expression
            self.t[self.i - 1:self.i] = [('op' if re.fullmatch(r'[+\-*/%]', x) else 'word', x)
                                         for x in re.split(r'([+\-*/%])', value) if x]
            self.i -= 1
            return self.expr_unary()
        if re.fullmatch(r'\d+', value):
            return int(value)
        if re.fullmatch(r'\d*\.\d+|\d+\.\d*', value) and value != '.':
            return float(value)
        if self.accept('('):
            args = []
            while not self.accept(')'):
                args.append(self.expr())
                self.accept(',')
            return {'call': value, 'args': args}
        if value == '.':
            raise SplError('unexpected . in an expression')
        return {'field': value}

    # ---- commands ----

    def options(self, names):
        opts = {}
        while self.peek()[0] == 'word' and self.peek()[1].lower() in names and self.peek(1)[1] == '=':
            name = self.next()[1].lower()
            self.next()
            opts[name] = self.next()[1]
        return opts

    def field_list(self, stop=()):
        fields = []
        while not self.end_of_command() and not self.at('[', *stop):
            if self.accept(','):
                continue
            fields.append(self.next()[1])
        return fields

    def cmd_where(self, source):
        return dict(command='where', expr=self.expr(), **src(source))

    def cmd_eval(self, source):
        assignments = []
        while True:
            field = self.next()[1]
            self.expect('=')
            assignments.append({'field': field, 'expr': self.expr()})
            if not self.accept(','):
                break
        return dict(command='eval', assignments=assignments, **src(source))

    def cmd_stats(self, source):
        aggregates = []
        while not self.end_of_command() and not self.at('by'):
            if self.accept(','):
                continue
            function = self.next()[1].lower()
            agg = {'function': function}
            if self.accept('('):
                if self.at('eval'):
                    self.next()
                    self.expect('(')
                    agg['expr'] = self.expr()
                    self.expect(')')
                else:
                    agg['field'] = self.next()[1]
                self.expect(')')
            if self.accept('as'):
                agg['as'] = self.next()[1]
            aggregates.append(agg)
        by = self.field_list() if self.accept('by') else []
        return dict(command='stats', aggregates=aggregates, by=by, **src(source))

    def sort_keys(self, stop=()):
        keys, sign = [], ''
        while not self.end_of_command() and not self.at(*stop):
            kind, v = self.next()
            if v in ('+', '-'):
                sign = v
                continue
            if v == ',':
                continue
            if self.at('(') and v.lower() in ('str', 'num', 'ip', 'auto'):
                self.next()
                v = '%s(%s)' % (v.lower(), self.next()[1])
                self.expect(')')
            keys.append(sign + v)
            sign = ''
        return keys

    def cmd_sort(self, source):
        count = 0
        opts = self.options(['limit'])
        if self.peek()[0] == 'word' and self.peek()[1].isdigit():
            count = int(self.next()[1])
        count = int(opts.get('limit', count))
        keys = self.sort_keys()
        if keys and keys[-1] in ('d', 'desc'):
            keys = ['-' + k.lstrip('+') if not k.startswith('-') else k.lstrip('-') for k in keys[:-1]]
        return dict(command='sort', by=keys, count=count, **src(source))

    def limit(self, default=10):
        opts = self.options(['limit'])
        if self.peek()[0] == 'word' and self.peek()[1].isdigit():
            return int(self.next()[1])
        return int(opts.get('limit', default))

    def cmd_head(self, source):
        return dict(command='head', limit=self.limit(), **src(source))

    def cmd_tail(self, source):
        return dict(command='tail', limit=self.limit(), **src(source))

    def cmd_reverse(self, source):
        return dict(command='reverse', **src(source))

    def cmd_dedup(self, source):
        limit = 1
        if self.peek()[0] == 'word' and self.peek()[1].isdigit():
            limit = int(self.next()[1])
        opts = self.options(['keepevents', 'keepempty', 'consecutive'])
        fields = self.field_list(stop=('sortby',))
        cmd = dict(command='dedup', fields=fields, limit=limit, **src(source))
        for k, v in opts.items():
            cmd[k] = v.lower() in ('t', 'true', '1')
        if self.accept('sortby'):
            cmd['sortby'] = self.sort_keys()
        return cmd

    def cmd_rename(self, source):
        renames = []
        while not self.end_of_command():
            if self.accept(','):
                continue
            field = self.next()[1]
            if not self.accept('as'):
                raise SplError('rename needs "field AS newname"')
            renames.append({'field': field, 'as': self.next()[1]})
        return dict(command='rename', renames=renames, **src(source))

    def cmd_fields(self, source):
        remove = bool(self.accept('-'))
        if not remove:
            self.accept('+')
        return dict(command='fields', fields=self.field_list(), remove=remove, **src(source))

    def cmd_table(self, source):
        return dict(command='table', fields=self.field_list(), **src(source))

    def cmd_join(self, source):
        if source is None:
            raise SplError('join needs a search before it')
        opts = self.options(['type', 'max', 'usetime', 'earlier', 'overwrite', 'left', 'right'])
        cmd = dict(command='join', fields=self.field_list(), sources=[source, self.subsearch()])
        if 'type' in opts:
            cmd['jointype'] = opts['type']
        if 'max' in opts:
            cmd['max'] = int(opts['max'])
        for k in ('usetime', 'earlier', 'overwrite'):
            if k in opts:
                cmd[k] = opts[k].lower() in ('t', 'true', '1')
        for k in ('left', 'right'):
            if k in opts:
                cmd[k] = opts[k]
        return cmd

    def cmd_union(self, source):
        self.options(['maxtime', 'maxout', 'timeout'])
        sources = [source] if source is not None else []
        while self.at('['):
            sources.append(self.subsearch())
        if len(sources) < 2:
            raise SplError('union needs two or more datasets')
        return dict(command='union', sources=sources)


def src(source):
    return {'sources': [source]} if source is not None else {}


def parse(query):
    """The JSON tree (a dict) of a search: the last command, holding its input under "sources"."""
    p = Parser(tokenize(query))
    tree = p.pipeline()
    if p.peek()[0] is not None:
        raise SplError('unexpected %s' % p.peek()[1])
    return tree


def rdout_hash_fields(rdout_text):
    """The fields a hash-partitioned rdout splits its rows by ([] for virtual partitioning)."""
    if 'partitioning=Hash' not in rdout_text:
        return []
    m = re.search(r'by="((?:[^"\\]|\\.)*)"', rdout_text)
    return [f for f in m.group(1).split(',') if f] if m else []
